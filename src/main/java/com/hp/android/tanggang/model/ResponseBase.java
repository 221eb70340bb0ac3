/*
 * Base for interface replies, giving read-only access to an error code and message.
 */
package com.hp.android.tanggang.model;

/**
 * 接口返回基类
 */
public class ResponseBase {

    private String errorCode;
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
