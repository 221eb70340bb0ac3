/*
 * Serializable work order record with status, assignment, completion and fee fields, plus an
 * optional nested Order. Most strings default to empty.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class WorkOrder implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String workOrderId = "";
	public String workOrderTime = "";
	public String workOrderStatus = "";
	public String createCuts = "";
	public String customerId = "";
	public String orderId = "";
	public String workTime = "";
	public String woType = "";
	public String woDesc = "";
	public String assignWorker = "";
	public String assignTime = "";
	public String finishTime = "";
	public String finishInd = "";
	public String woMemo = "";
	public String addrDesc = "";
	public String feeInd = "";
	public String feeOrderId = "";
	/**
	 * Explicitly null; it is set only when a related order is attached.
	 */
	public Order order = null;
	public String attachment = "";	//工单附件
	public String merchantCode = "";
	public String createUserId = "";


	/**
	 * A subset of the top-level Order, ending at freight. It is the only nested class here that
	 * declares its own serialVersionUID.
	 */
	public static class Order implements Serializable{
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
		public String freight = "0";
	}

}
