/*
 * The request body for the freight order call in ApiService.sendExpress. It carries the outgoing
 * express id and the user placing the order.
 */
package com.hp.android.tanggang.model;

public class RequestSendExpress {

    private String expOutexpressId;
    private String userId;

    public String getExpOutexpressId() {
        return expOutexpressId;
    }
    public void setExpOutexpressId(String expOutexpressId) {
        this.expOutexpressId = expOutexpressId;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

}
