package com.hp.android.tanggang.car;

/**
 * Row of the car service catalogue: name, working hours and price range, all as display texts.
 */
public class CarServiceItemInfo {

	private String name;	// 项目
	private String hours;	// 工时
	private String price;	// 价格

	public CarServiceItemInfo() {

	}

	public CarServiceItemInfo(String name, String hours, String price) {
		this.name = name;
		this.hours = hours;
		this.price = price;
	}

	public String getName() {
		return name;
	}

	public String getHours() {
		return hours;
	}

	public String getPrice() {
		return price;
	}
}
