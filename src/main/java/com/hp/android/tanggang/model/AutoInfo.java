/*
 * A serializable record for one vehicle belonging to a user. It holds the vehicle and owner ids,
 * plate, brand, model, registration date, haul figure and photo reference, all as strings with
 * matching getters and setters. ResponseListAuto carries a list of these records for the vehicle
 * list call.
 */
package com.hp.android.tanggang.model;

import java.io.Serializable;

public class AutoInfo implements Serializable {

    /**
     * Fixed serialization id; keep it unchanged so instances written earlier with Java
     * serialization can still be read back.
     */
    private static final long serialVersionUID = -7819292707981738095L;
    // 车辆ID
    private String autoID;
    // 用户ID
    private String userID;
    // 车牌
    private String autoNumber;
    // 品牌
    private String autoBrand;
    // 车型
    private String autoModel;
    // 注册日期
    private String registerDate;
    // 运量
    private String roadHaul;
    // 车辆图片
    private String autoPhoto;

    public String getAutoBrand() {
        return autoBrand;
    }

    public void setAutoBrand(String autoBrand) {
        this.autoBrand = autoBrand;
    }

    public String getAutoID() {
        return autoID;
    }

    public void setAutoID(String autoID) {
        this.autoID = autoID;
    }

    public String getAutoModel() {
        return autoModel;
    }

    public void setAutoModel(String autoModel) {
        this.autoModel = autoModel;
    }

    public String getAutoNumber() {
        return autoNumber;
    }

    public void setAutoNumber(String autoNumber) {
        this.autoNumber = autoNumber;
    }

    public String getAutoPhoto() {
        return autoPhoto;
    }

    public void setAutoPhoto(String autoPhoto) {
        this.autoPhoto = autoPhoto;
    }

    /**
     * The date is kept and returned as the raw string, with no parsing or format check.
     */
    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    public String getRoadHaul() {
        return roadHaul;
    }

    public void setRoadHaul(String roadHaul) {
        this.roadHaul = roadHaul;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

}
