/*
 * Plain holder for one service-history row: project, outlet, date, time and state, all strings
 * that stay null until their setters run.
 */
package com.hp.android.tanggang.car;

/**
 * Row of the car service history.
 */
public class CarServiceRecord {

	private String project;	// 项目
	private String outlet;	// 网点
	private String date;	// 日期
	private String time;	// 时间
	private String state;	// 状态

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getOutlet() {
		return outlet;
	}

	public void setOutlet(String outlet) {
		this.outlet = outlet;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
