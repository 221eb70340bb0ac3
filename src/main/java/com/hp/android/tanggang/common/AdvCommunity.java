/*
 * Serializable community record with codes, counters and distance, plus nested address data whose
 * fields all default to empty strings.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class AdvCommunity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String commCode = "";
	public String commName = "";
	public String commType = "";
	public String devCode = "";
	public String addrCode = "";
	public String estateCode = "";
	public String workAddrCode = "";
	/**
	 * The counters are Strings that default to "0" rather than empty, so they can be parsed as
	 * numbers before any value is set.
	 */
	public String totalCount = "0";
	public String count = "0";
	public String indexMark = "0";
	public String masCount = "0";
	public String distance = "";

	/**
	 * Unlike the string fields, this starts null until it is assigned.
	 */
	public AddressData addressdata;

	public static class AddressData implements Serializable {
		public String addrCode = "";
		public String countryId = "";
		public String latitude = "";
		public String stateName = "";
		public String cityName = "";
		public String district = "";
		public String addressLine = "";
		public String addressPostcode = "";
		public String longitude = "";

	}
}
