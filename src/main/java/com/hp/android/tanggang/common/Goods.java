/*
 * Serializable goods record whose fields are mostly strings defaulting to empty. It adds local
 * state, such as a quantity and a cart flag, beside the fields that describe the goods.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Goods implements Serializable {

	private static final long serialVersionUID = 1L;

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
	/**
	 * goodsCnt is an int starting at 1, separate from the string goodsCount, which defaults to
	 * empty.
	 */
	public int goodsCnt = 1;
	public String goodsCount = "";
	/**
	 * Defaults to "0" so it parses as a number even when unset.
	 */
	public String score = "0"; //每份积分

	public String goodsDesc = ""; // 商品描述
	public String goodsImage = ""; // 商品缩略图
	public String merchantName = "";
	/**
	 * Only this class has a cart flag; the nested GoodsInfo.Goods has none.
	 */
	public boolean addedToCart = false;
	public String goodsUnit = "";
	public String detailImage = "";

}
