package com.hp.android.tanggang.car;

/**
 * Row of the insurance order summary: a label and its value.
 */
public class CarInsuranceOrderItem {

	private String label;	// 项目
	private String value;	// 金额

	public CarInsuranceOrderItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
