/*
 * Plain row holder with getters and setters; the texts start null and checked starts false until
 * set.
 */
package com.hp.android.tanggang.car;

/**
 * Row of the insurance lists: three texts and whether the row is ticked.
 */
public class CarInsuranceInfoItem {

	private String field1;
	private String field2;
	private String field3;
	private boolean checked;

	public String getField1() {
		return field1;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String getField2() {
		return field2;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public String getField3() {
		return field3;
	}

	public void setField3(String field3) {
		this.field3 = field3;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
