/*
 * Holds the take id, status, process and user id of a status update request; it has setters only,
 * so nothing shown here reads the values back.
 */
package com.hp.android.tanggang.model;

/**
 * 随手拍状态修改/删除/处理 请求
 */
public class RequestTakeReadilyUpdate {

    private String takeId;
    private String status;
    private String process;
    private String userId;

    public void setTakeId(String takeId) {
        this.takeId = takeId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
