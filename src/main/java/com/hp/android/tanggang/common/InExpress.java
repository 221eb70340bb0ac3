package com.hp.android.tanggang.common;

import java.io.Serializable;

public class InExpress implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String expNo = ""; // 快递编号 
	public String workOrderId = ""; // 工单ID 
	public String companyNo = ""; // 快递公司编号 
	/**
	 * Fields prefixed S describe the sender and fields prefixed R the customer, per the comments.
	 */
	public String SName = ""; // 寄件人姓名 
	public String SSmsNo = ""; //寄件人手机号 
	public String SStateName = ""; // 寄件人省份 
	public String SCityName = ""; //寄件人城市 
	public String SDistrict = ""; // 寄件人区、县 
	public String SAddressLine = ""; //寄件人地址 
	public String SAddressPostcode = ""; // 寄件人邮编 
	public String SCustomerId = ""; //寄件人ID 
	public String RName = ""; // 客户姓名 
	public String RSmsNo = ""; // 客户手机号 
	public String RStateName = ""; // 客户所在省份 
	public String RCityName = ""; // 客户所在城市 
	public String RDistrict = ""; // 客户所在区、县 
	public String RAddressLine = ""; // 客户地址详述 
	public String RAddressPostcode = ""; // 客户所在地邮编 
	public String RCustomerId = ""; //客户ID 
	public String expStatus = ""; // 快递状态 
	public String confirmCode = ""; //确认码 
	/**
	 * custId and RCustomerId are separate fields, both labelled as a customer ID; setting one
	 * leaves the other unchanged.
	 */
	public String custId = ""; // 客户ID 
	public String receiveDate = "";//收件时间 
	public String confirmCust= ""; //表示快递确认人 
	public String confirmDate= ""; //快递确认时间 
	public String confirmType= ""; //快递确认类型 
	public String workOrderTime= ""; //工单时间 
	

}
