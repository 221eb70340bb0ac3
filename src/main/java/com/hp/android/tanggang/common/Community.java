/*
 * Flat serializable community record. Its fields have no defaults and start null, unlike the
 * nested CommunityInfo types.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

public class Community implements Serializable {

	private static final long serialVersionUID = 1L;
	public String commCode;
	public String commName;
	public String commType;
	public String devCode;
	public String addrCode;
	public String estateCode;
	public String workAddrCode;
	public String distance;
}
