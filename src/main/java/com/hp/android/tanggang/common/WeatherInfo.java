/*
 * Serializable weather snapshot with city, index and pm25 strings and an array of daily entries.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class WeatherInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String currentCity = "";
	public String index = "";
	public String pm25 = "";
	/**
	 * Has four slots, each null until it is filled with a WeatherData.
	 */
	public WeatherData[] weather_data = new WeatherData[4];
	
	public static class WeatherData implements Serializable {
		public String date = "";
		public String dayPictureUrl = "";
		public String nightPictureUrl = "";
		public String temperature = "";
		public String weather = "";
		public String wind = "";
	}
	
}
