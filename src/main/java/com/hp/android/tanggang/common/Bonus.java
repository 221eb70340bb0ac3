/*
 * Serializable record of one points transaction, with string fields defaulting to empty.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Bonus implements Serializable {

	private static final long serialVersionUID = 1L;

	public String detailId = "";
	public String bounusId = "";
	public String trxnType = "";
	public String trxnTime = "";
	public String pointType = "";
	/**
	 * dbTransE and crTransE default to "0" so they can be parsed as numbers.
	 */
	public String dbTransE = "0";
	public String crTransE = "0";
	public String operatorId = "";
	public String operatorName = "";
	public String reason = "";
	public String refLogId = "";
	

}
