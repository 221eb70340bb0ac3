/*
 * Serializable merchant profile whose counters and ratings default to "0", with delivery settings
 * held in a nested DeliverSet. The deliverSet reference starts null, so it must be assigned before
 * its fields are read.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Merchant implements Serializable {
	private static final long serialVersionUID = 1L;
	public String merchantType = "";
	public String merchantCode = "";
	public String merchantName = "";
	public String addrCode = "";
	public String accountNo = "";
	public String outEntityCode = "";
	public String score = "";
	public String merchantDesc = "";
	public String merSpeciality = "";
	public String perPrice = "";
	public String starLevel = "0";
	public String attentionScore = "0";
	public String merStatus = "";
	public String memo = "";
	public String contactMobileNo = "";
	public String contactPersopn = "";
	public String merchantImage = "";
	/**
	 * Only this Merchant has distance; MerchantInfo.Merchant keeps it on the outer MerchantInfo
	 * instead.
	 */
	public String distance = "0";
	public String monthSales = "0";
	public String pageView = "0";
	public String freeDeliveryTime = "";
	public String benefitInd = "";
	public String merchantClass = "";

	/**
	 * Starts null, unlike the string fields, which start empty.
	 */
	public DeliverSet deliverSet;

	/**
	 * Differs from MerchantInfo.DeliverySet: it has no openEndTime, freightAmt and
	 * deliveryIntervalTime default to empty, and goodsType and memo default to "0".
	 */
	public static class DeliverSet implements Serializable {
		public String merchantCode = "";
		public String onlinePayInd = "";
		public String drawBillInd = "";
		public String nowDeliveryInd = "";
		public String codInd = "";
		public String freeFreightAmt = "";
		public String freightAmt = "";
		public String deliveryScope = "";
		public String openStartTime = "";
		public String deliveryIntervalTime = "";
		public String goodsType = "0";
		public String memo = "0";
	}

}
