/*
 * Serializable order header with identity, amounts, status, dates, delivery and message fields,
 * all stored as strings. Most fields default to empty, so a numeric field must be checked before
 * it is parsed.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Order implements Serializable {

	private static final long serialVersionUID = 1L;
	public String orderId = "";
	public String orderType = "";
	public String customerId = "";
	public String totalPrice = "";
	public String offAmt = "";
	public String actAmt = "";
	public String payedAmt = "";
	public String allParedInd = "";
	public String orderTime = "";
	public String orderStatus = "";
	public String createCuts = "";
	public String expDate = "";
	public String payExpDate = "";
	public String addrDesc = "";
	/**
	 * Defaults to "0" so it parses as a number even when unset.
	 */
	public String freight = "0";
	public String memo = "";
	public String merchantCode = "";
	public String phoneNo = "";
	/**
	 * Defaults to the string "N".
	 */
	public String judged = "N";
	public String commCode = "";
	public String serviceTime = "";
	public String deliveryTime = "";
	public String leaveMsg = "";
	public String packCharge = "";

}
