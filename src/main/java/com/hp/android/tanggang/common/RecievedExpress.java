/*
 * Serializable received-express entry; status is an int starting at 0.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class RecievedExpress implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id = "";
	public String orderId = "";
	public String title = "";
	public int status = 0;
	public String tips = "";
	public String delieverTime= "";
}
