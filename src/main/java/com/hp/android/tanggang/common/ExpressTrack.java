/*
 * Plain, non-serializable tracking entry holding detail, signer and sign date.
 */
package com.hp.android.tanggang.common;

public class ExpressTrack {
	public String detail = "";
	public String signMan = "";
	public String signDate = "";
}
