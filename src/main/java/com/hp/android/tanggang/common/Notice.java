/*
 * Serializable community notice holding type, times, title, content, handling fields and a click
 * count, all strings defaulting to empty.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Notice implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String noticeSeq = ""; //通知流水
	public String noticeType = ""; //通知类型 
	public String commCode = ""; //小区编号 
	public String noticeTime = ""; //通知时间 
	/**
	 * Has no trailing comment; it sits beside createTime and the other creation fields.
	 */
	public String createCust = "";  
	public String createTime = "";//公告时间 
	public String noticeTitle = "";//公告标题 
	public String noticeContent = "";
	public String procInd = "";
	public String clickCount = "";
	public String procMemo = "";
	public String exprTime = "";
	

}
