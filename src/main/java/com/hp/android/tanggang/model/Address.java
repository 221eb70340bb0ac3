/*
 * Holds one delivery address as serializable data: latitude and longitude as floats, province,
 * city and district names, the street line without them, and an address code.
 */
package com.hp.android.tanggang.model;

import java.io.Serializable;

/**
 *  住址 Model(收货地址)
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1244846705588308508L;

    // 纬度
    private float latitude;
    // 经度
    private float longitude;
    // 省
    private String stateName;
    // 市
    private String cityName;
    // 省市区
    private String district;
    // 住址（不含省市区）
    private String addressLine;
    // 住址代码
    private String addrCode;

}
