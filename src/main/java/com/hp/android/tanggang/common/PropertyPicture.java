/*
 * Serializable holder for one 随手拍 entry: id, status text and code, date, title, comment, address
 * and image url, plus two flags for whether the entry may be deleted or withdrawn. Every field is
 * set through setters and read through getters.
 */
package com.hp.android.tanggang.common;

import java.io.Serializable;

/**
 * 随手拍列表项
 */
public class PropertyPicture implements Serializable {

	/**
	 * Being Serializable, an item can be put whole into an Intent extra or a Bundle.
	 */
	private static final long serialVersionUID = 1L;

	private String id; // 随手拍ID (takeId)
	private String state; // 状态文字
	private String statusCode; // 状态代码 0-5
	private String date;
	private String content; // 标题
	private String comment;
	private String address;
	private String imageUrl;
	/**
	 * Both flags stay false until set, so a new item offers neither delete nor withdraw.
	 */
	private boolean ableToDelete;
	private boolean ableToWithdraw;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isAbleToDelete() {
		return ableToDelete;
	}

	public void setAbleToDelete(boolean ableToDelete) {
		this.ableToDelete = ableToDelete;
	}

	public boolean isAbleToWithdraw() {
		return ableToWithdraw;
	}

	public void setAbleToWithdraw(boolean ableToWithdraw) {
		this.ableToWithdraw = ableToWithdraw;
	}
}
