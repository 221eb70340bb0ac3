/*
 * Sent-express entry that does not implement Serializable; status and fee are ints.
 */
package com.hp.android.tanggang.common;

public class SendedExpress {
	public String id = "";
	public String orderId = "";
	public int status = 0;
	public String reciver = "";
	public int fee = 0;
	public String tips = "";
	public String delieverTime= "";
}
