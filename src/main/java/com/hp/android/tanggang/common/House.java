/*
 * Serializable house record linking a house code to its community, address, tower, unit, floor and
 * room; every field starts null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class House implements Serializable {
	private static final long serialVersionUID = 1L;
	public String houseCode;
	public String commCode;
	public String addrCode;
	public String towerNo;
	public String unitNo;
	public String floorNo;
	public String buildingNo;
	public String houseNo;
	public String area;
	public String phoneNo;

}
