/*
 * Serializable merchant entry that pairs a nested Merchant profile with a nested DeliverySet,
 * adding a distance and a selection flag. Both nested references start null. The nested types
 * repeat the top-level Merchant fields, so the two must be kept in step by hand.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class MerchantInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public Merchant merchant;
	public DeliverySet deliverySet;
	/**
	 * Distance sits here, on the outer object, and defaults to "0".
	 */
	public String distance = "0";
	public boolean isSelected = false;
	public String m = "";
	public String t = "";

	/**
	 * Same fields as the top-level Merchant except distance, which lives on MerchantInfo.
	 */
	public static class Merchant implements Serializable {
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
		public String monthSales = "0";
		public String pageView = "0";
		public String freeDeliveryTime = "";
		public String benefitInd = "";
		public String merchantClass = "";

	}

	/**
	 * Unlike Merchant.DeliverSet, it adds openEndTime, gives freightAmt the default "0" and
	 * deliveryIntervalTime the default "30", and leaves goodsType and memo empty.
	 */
	public static class DeliverySet implements Serializable {
		public String merchantCode = "";
		public String onlinePayInd = "";
		public String drawBillInd = "";
		public String nowDeliveryInd = "";
		public String codInd = "";
		public String freeFreightAmt = "";
		public String freightAmt = "0";
		public String deliveryScope = "";
		public String openStartTime = "";
		public String openEndTime = "";
		public String deliveryIntervalTime = "30";
		public String goodsType = "";
		public String memo = "";
	}

}
