/*
 * Serializable view of one order with its merchant, goods lines and goods list; references start
 * null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderInfoList implements Serializable {

	private static final long serialVersionUID = 1L;
	public Order order;
	public Merchant merchant;
	public ArrayList<OrderGoodsBeanList> orderGoodsBeanList;
	public ArrayList<Goods> goodsList;
	public boolean isSelected = false;

}
