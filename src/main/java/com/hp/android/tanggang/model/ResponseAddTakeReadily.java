/*
 * The response to adding a reported event: the base response fields plus the TakeReadily record
 * returned by the call.
 */
package com.hp.android.tanggang.model;

public class ResponseAddTakeReadily extends ResponseBase {

    private TakeReadily cmnTakeReadily;

    public TakeReadily getCmnTakeReadily() {
        return cmnTakeReadily;
    }

    public void setCmnTakeReadily(TakeReadily cmnTakeReadily) {
        this.cmnTakeReadily = cmnTakeReadily;
    }

}
