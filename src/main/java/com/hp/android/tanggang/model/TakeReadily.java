/*
 * A serializable record for one reported event (上报事件). It stores who reported it, where and when,
 * a photo reference, a title, comments and a status code. The status is held as a string digit
 * from "0" to "5". getStatusString turns that digit into the Chinese label shown to the user.
 */
package com.hp.android.tanggang.model;

import java.io.Serializable;

public class TakeReadily implements Serializable{

    /**
     * Fixed serialization id; changing it makes previously serialized records unreadable.
     */
    private static final long serialVersionUID = -6639431320579667827L;
    //0已上传 1已接受 2正在处理中 3处理成功 4处理失败 5已撤销

    private String userId;
    /**
     * Defaults to "0" (已上传), so a record built locally and never assigned a status reads as
     * uploaded.
     */
    private String status = "0";
    private String takePosition;

    /** ========方 便自己代码逻辑====================*/
    private static String STATUS_0 = "已上传";
    private static String STATUS_1 = "已接受";
    private static String STATUS_2 = "正在处理中";
    private static String STATUS_3 = "处理成功";
    private static String STATUS_4 = "处理失败";
    private static String STATUS_5 = "已撤销";

    /**
     * Maps the status digit to its label by exact string comparison; for example "3" gives 处理成功. A
     * null status, or any value outside "0" to "5" such as "6" or " 3", falls through every branch
     * and returns the empty string. Calling equals on the literal keeps a null status from
     * throwing.
     */
    public String getStatusString() {
        String statusText = "";
        if("0".equals(status)) {
            statusText = STATUS_0;
        } else if("1".equals(status)) {
            statusText = STATUS_1;
        } else if("2".equals(status)) {
            statusText = STATUS_2;
        } else if("3".equals(status)) {
            statusText = STATUS_3;
        } else if("4".equals(status)) {
            statusText = STATUS_4;
        } else if("5".equals(status)) {
            statusText = STATUS_5;
        }
        return statusText;
    }

    private String takeId;

    private String takePhoto;

    private String takeTime;

    // 上报人
    private String takeUser;

    // 标题
    private String title;

    // 评论
    private String comments;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTakeId() {
        return takeId;
    }

    public void setTakeId(String takeId) {
        this.takeId = takeId;
    }

    public String getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(String takeTime) {
        this.takeTime = takeTime;
    }

    public String getTakeUser() {
        return takeUser;
    }

    public void setTakeUser(String takeUser) {
        this.takeUser = takeUser;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getTakePhoto() {
        return takePhoto;
    }

    public void setTakePhoto(String takePhoto) {
        this.takePhoto = takePhoto;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTakePosition() {
        return takePosition;
    }

    public void setTakePosition(String takePosition) {
        this.takePosition = takePosition;
    }

}
