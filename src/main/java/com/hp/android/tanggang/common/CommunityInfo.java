/*
 * Bundles a community, its estate and its address data as three nested serializable records. Every
 * nested field defaults to an empty string or "0", but the three references themselves start null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class CommunityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This field, estate and addressdata start null until they are assigned.
	 */
	public Community community;
	
	public Estate estate;
	
	public AddressData addressdata;
	
	/**
	 * Differs from the top-level Community class: it adds counter fields defaulting to "0", drops
	 * distance, and starts every string as empty rather than null.
	 */
	public static class Community implements Serializable {
		public String commCode = "";
		public String commName = "";
		public String commType = "";
		public String devCode = "";
		public String addrCode = "";
		public String estateCode = "";
		public String workAddrCode = "";
		public String totalCount = "0";
		public String count = "0";
		public String indexMark = "0";
		public String masCount = "0";
	}
	
	/**
	 * Estate scores are kept as strings that default to empty, not "0".
	 */
	public static class Estate implements Serializable {
		public String estateCode = ""; 
		public String estateName = ""; 
		public String estateBrand = ""; 
		public String totalScore = ""; 
		public String score = ""; 
		public String indexMark = ""; 
		public String merchantCode = ""; 
	}
	
	/**
	 * Same fields as AdvCommunity.AddressData except that there is no countryId.
	 */
	public static class AddressData implements Serializable {
		public String addrCode = ""; 
		public String latitude = "";
		public String stateName = "";
		public String cityName = "";
		public String district = "";
		public String addressLine = "";
		public String addressPostcode = "";
		public String longitude = "";
	}
}
