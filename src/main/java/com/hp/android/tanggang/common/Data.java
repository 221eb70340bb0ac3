/*
 * Name/value string pair set by the constructor, which replaces the empty defaults even with null.
 */
package com.hp.android.tanggang.common;

public class Data {
		public String name = "";
		public String value = "";
		public Data(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
