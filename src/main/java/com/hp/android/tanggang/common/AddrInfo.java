/*
 * Holds one customer's house address as public fields, with a nested Address for city, district
 * and coordinates, and builds a short label from the tower, unit and room numbers. The outer class
 * and Address both implement Serializable, so an instance can be stored or passed whole.
 */
package com.hp.android.tanggang.common;

import android.text.TextUtils;

import java.io.Serializable;

public class AddrInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Created eagerly, so callers can read nested fields such as address.cityName without a null
	 * check.
	 */
	public Address address = new Address();
	
	public String customerId;
	public String houseCode;
	public String commCode;
	public String commName;
	public String commType;
	public String towerNo;
	public String unitNo;
	public String houseNo;
	public String floorNo;
	public String buildingNo;
	public String defaultInd;
	public String customerName;
	
	/**
	 * The unit part is added only when unitNo is non-empty: towerNo "3", unitNo "" and houseNo
	 * "501" give "3号501室". A null towerNo or houseNo appears as the text "null".
	 */
	public String getAddressString() {
		StringBuffer buff = new StringBuffer();
		buff.append(towerNo).append("号");
		if (!TextUtils.isEmpty(unitNo))
			buff.append(unitNo).append("单元");
		buff.append(houseNo).append("室");
		return buff.toString();
	}
	
	public static class Address implements Serializable {
		public String addrCode = ""; 
		public String addressLine = ""; 
		public String cityName = ""; 
		public String district = ""; 
		public String latitude = ""; 
		public String longitude = ""; 
		public String stateName = ""; 
		public String usedInd = ""; 
	}
	
	
}
