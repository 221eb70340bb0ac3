/*
 * The response to the vehicle list call: the base response fields plus the user's vehicles, a list
 * that stays null until set.
 */
package com.hp.android.tanggang.model;

import java.util.ArrayList;

public class ResponseListAuto extends ResponseBase {

    private ArrayList<AutoInfo> autoInfoList;

    public ArrayList<AutoInfo> getAutoInfoList() {
        return autoInfoList;
    }

    public void setAutoInfoList(ArrayList<AutoInfo> autoInfoList) {
        this.autoInfoList = autoInfoList;
    }

}
