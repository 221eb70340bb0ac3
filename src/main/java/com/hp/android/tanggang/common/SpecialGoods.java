/*
 * Serializable special-offer record joining offer fields with goods name, price and merchant.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class SpecialGoods implements Serializable {

	private static final long serialVersionUID = 1L;

	public String specialCode = "";
	public String goodsCode = "";
	public String specialType = "";
	public String specialDesc = "";
	public String specialCount = "";
	public String specialImage = "";

	public String merchantName = "";
	public String goodsName = "";
	public String goodsPrice = "";

}
