/*
 * Serializable tower number with its list of House records, which starts null.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;
import java.util.List;

public class Tower implements Serializable {
	private static final long serialVersionUID = 1L;
	public String towerNo;
	public List<House> houses;
}
