/*
 * Plain mutable holder for one answer's data: a no-argument constructor, then each field set and
 * read through its own setter and getter, with no checks or conversion. Every field is a String,
 * createTime included, so any date format passes through untouched. Unlike Question it does not
 * implement Parcelable, so it cannot be written to a Parcel.
 */
package com.melrotro.microclassroom.bean;

public class Answer {

	private String id;
	private String username;
	private String picName;
	private String createTime;
	private String answerContent;
	private String userId;
	private String images;
	private String video;

	public Answer() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}
}
