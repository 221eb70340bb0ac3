/*
 * Serializable value holding one cart row's service project and its specific option. The no-arg
 * constructor leaves both null, which the cart adapter shows as a blank row with no remove label.
 */
package com.hp.android.tanggang.car;

import java.io.Serializable;

public class CarServiceCartItem implements Serializable {
	
	private static final long serialVersionUID = -2268739087890469551L;
	
	private String project;	// 项目
	private String specific;	// 具体
	
	public CarServiceCartItem() {
		
	}
	
	public CarServiceCartItem(String project, String specific) {
		this.project = project;
		this.specific = specific;
	}
	
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public String getSpecific() {
		return specific;
	}
	public void setSpecific(String specific) {
		this.specific = specific;
	}
	
}
