/*
 * Serializable express company code, name and class record; every field defaults to null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class ExpressCompany implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String expCorpCode; //快递公司代码
	public String expCorpName; //快递公司名称 
	public String expClass; //快递公司类型 
	

}
