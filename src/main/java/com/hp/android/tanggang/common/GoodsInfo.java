/*
 * Wraps one goods record with its discount and property lists plus a selection flag, all
 * serializable. The nested Goods, GoodsDiscountList and GoodsPropList give numeric-looking strings
 * the default "0" so they parse before being set.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;
import java.util.ArrayList;

public class GoodsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public Goods goods;

	/**
	 * Both lists start null, so callers must check them or assign them before iterating.
	 */
	public ArrayList<GoodsDiscountList> goodsDiscountList;

	public ArrayList<GoodsPropList> goodsPropList;

	/**
	 * A local selection flag starting false, separate from the goods data.
	 */
	public boolean isSelected = false;

	/**
	 * Differs from the top-level Goods class: goodsCount defaults to "0", the cart flag is
	 * dropped, and sales, type, property and pack-charge fields are added.
	 */
	public static class Goods implements Serializable {

		public String goodsCode = ""; // 物品编号
		public String goodsArea = ""; // 区域编号
		public String goodsBrand = ""; // 品牌
		public String merchantCode = ""; // 商家编号
		public String goodsName = ""; // 物品名称
		public String goodsClass = ""; // 物品类别
		public String virtualInd = ""; // 虚拟标志
		public String feeInd = ""; // 收费标志
		public String luckydrawInd = ""; // 抽奖标志
		public String goodsCost = ""; // 成本价格
		public String currStatus = ""; // 当前状态
		public int goodsCnt = 1;
		public String goodsCount = "0";
		public String score = "0"; //每份积分
		
		public String goodsDesc = ""; // 商品描述
		public String goodsImage = ""; // 商品缩略图
		public String merchantName = "";
		public String goodsUnit = "";
		public String detailImage = "";
		public String monthSales = "0";
		public String goodsType = "";
		/**
		 * The default is the four-letter string "null", not a Java null reference, so a null check
		 * will not detect it.
		 */
		public String goodsPropId = "null";
		public String goodsPropDesc = "";
		public String packCharge = "0";
	}

	/**
	 * Times and amounts are plain strings; useInd defaults to "0".
	 */
	public static class GoodsDiscountList implements Serializable {
		public String discountCode = "";
		public String goodsCode = "0";
		public String discountType = "";
		public String discountScale = "";
		public String discountAmt = "";
		public String discountStartTime = "";
		public String discountEndTime = "";
		public String useInd = "0";
		public String tagId = "";
	}

	/**
	 * One property variant with its own price and count strings; neededStatus is an int starting
	 * at 0.
	 */
	public static class GoodsPropList implements Serializable {
		public String goodsPropId = "";
		public String goodsCode = "0";
		public String goodsSpec = "";
		public String goodsColor = "";
		public String goodsTaste = "";
		public String goodsPrice = "0";
		public String goodsCount = "0";
		public int neededStatus = 0;
	}
}
