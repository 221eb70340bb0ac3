/*
 * Serializable courier record with a code, address code, account and brand and name strings.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class OutExpressCompany implements Serializable {

	private static final long serialVersionUID = 1L;

	
	public String expressCode = "";//快递员代码
	public String addrCode = "";
	public String accountNo = "";
	public String expBrand = "";
	public String expName = "";
	

}
