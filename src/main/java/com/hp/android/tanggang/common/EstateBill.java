package com.hp.android.tanggang.common;

import java.io.Serializable;

/**
 * Every field, amounts included, is a string that starts empty rather than "0"; convert it before
 * doing arithmetic.
 */
public class EstateBill implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String estateBillNo = ""; //物业账单编号
	public String houseCode = "";	//房屋编号 
	public String billType = ""; //账单类型 
	public String billDesc = ""; //账单描述 
	public String goodsCode = ""; //物品编号 
	public String trxnNo = ""; //交易流水 
	public String orderId = ""; //订单ID
	public String totalAmount = ""; //总金额 
	public String needPayAmt = ""; //应缴金额 
	public String overdueFee = ""; //滞纳金 
	public String intAmt = ""; //本次使用积分
	public String payedInd = "";	//缴费标志 
	public String latestPayedDate = ""; //缴费期限 
	public String payedDate = ""; //缴费日期 
}
