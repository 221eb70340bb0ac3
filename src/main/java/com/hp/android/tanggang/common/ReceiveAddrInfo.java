/*
 * Serializable receiving address; the address fields start empty, while customerId and defaultInd
 * start null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class ReceiveAddrInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String addrCode = "";  
	public String addressLine = ""; 
	public String cityName = ""; 
	public String district = ""; 
	public String stateName = ""; 
	public String customerId; 
	public String defaultInd; 
	
	private String addrCodes;

}
