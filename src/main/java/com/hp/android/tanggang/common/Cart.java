/*
 * Groups one MerchantInfo with a String-keyed HashMap of GoodsInfo entries, so both serialize
 * together.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;
import java.util.HashMap;

public class Cart implements Serializable {
	private static final long serialVersionUID = 1L;
	public MerchantInfo m;
	public HashMap<String, GoodsInfo> g;
}
