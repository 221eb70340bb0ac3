package com.hp.android.tanggang.common;

import java.io.Serializable;

/**
 * Unlike InExpress, there is no workOrderId or confirmation data here.
 */
public class OutExpress implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String expNo = ""; //快递编号 
	public String companyNo = ""; //快递公司代码 
	/**
	 * Fields prefixed S hold the sender and fields prefixed R the recipient, as the comments
	 * state.
	 */
	public String SName = ""; //寄件人姓名 
	public String SSmsNo = ""; //寄件人手机号 
	public String SStateName = ""; //寄件人省份 
	public String SCityName = ""; //寄件人城市 
	public String SDistrict = ""; //寄件人区、县 
	public String SAddressLine = ""; //寄件人地址 
	public String SAddressPostcode = ""; //寄件人邮编 
	public String SCustomerId = ""; //寄件人ID 
	public String expContent = ""; //快递内容 
	public String RName = ""; //收件人姓名 
	public String RSmsNo = ""; //收件人手机号 
	public String RStateName = ""; //收件人省份 
	public String RCityName = ""; //收件人城市 
	public String RDistrict = ""; //收件人区、县 
	public String RAddressLine = ""; //收件人地址 
	public String RAddressPostcode = ""; //收件人邮编 
	public String RCustomerId = ""; //收件人ID信息
	public String expStatus = ""; //快递状态 
	public String receiveType = ""; //客户收件形式 
	
	

}
