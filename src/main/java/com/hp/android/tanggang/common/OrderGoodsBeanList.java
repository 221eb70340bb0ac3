/*
 * Serializable order line: an OrderGoods holding price and count strings that default to "0", plus
 * an optional GoodsProp variant.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class OrderGoodsBeanList implements Serializable {

	private static final long serialVersionUID = 1L;

	public OrderGoods orderGoods;

	public GoodsProp goodsProp;


	public static class GoodsProp implements Serializable {
		public String goodsPropId = "";
		public String goodsCode = "0";
		public String goodsSpec = "";
		public String goodsColor = "";
		public String goodsTaste = "";

	}

	/**
	 * Amounts default to "0"; the composite key sits in id.
	 */
	public static class OrderGoods implements Serializable {
		public String merchantCode = "";
		public String goodsDesc = "";
		public String goodsCount = "0";
		public String price = "0";
		public String offAmt = "0";
		public String totalPrice = "0";
		/**
		 * Starts null, so callers must assign it before reading orderId or goodsCode.
		 */
		public Id id;

		/**
		 * Pairs orderId with goodsCode to identify one goods line within an order.
		 */
		public static class Id implements Serializable {
			public String orderId = "";
			public String goodsCode = "";
		}
	}

}
