/*
 * The request body carrying only a user id, used by the event and vehicle list calls.
 */
package com.hp.android.tanggang.model;

public class RequestUserId {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userID) {
        this.userId = userID;
    }

}
