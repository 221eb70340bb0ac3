/*
 * Serializable push message record holding target, timing, title, content, URL, handling and
 * creator fields.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	public String msgSeq = "";//推送流水号
	public String pushType = "";//推送类型
	public String tarCustId = ""; 
	public String tagId = ""; 
	public String userId = ""; 
	/**
	 * pushTime, createCust and pushCustContent default to "0"; the others default to empty.
	 */
	public String pushTime ="0";
	public String createCust = "0";
	public String createTime = "";	
	public String pushTitle = "";
	public String pushContent ="";//推送内容
	public String pushUrl = "";
	public String pushCustContent = "0";
	public String procInd = "";
	public String pushCounts = "";
	public String procMemo = "";
	public String createCustName = "";


}
