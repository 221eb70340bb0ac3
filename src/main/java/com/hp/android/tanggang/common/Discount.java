/*
 * Serializable pair in which discont and startCount both default to 1.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Discount implements Serializable {

	private static final long serialVersionUID = 1L;

	public double discont = 1;
	public int startCount = 1;
	
}
