/*
 * Mutable holder for one course comment, with a no-argument constructor and plain setters and
 * getters. All fields are Strings except star, which is an int here while Course keeps its star as
 * a float, so a value set here has no fractional part. The class is not Parcelable.
 */
package com.melrotro.microclassroom.bean;

public class CourseComment {

	private String id;
	private String username;
	private String picName;
	private int star;
	private String createTime;
	private String comment;
	private String userId;

	public CourseComment() {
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

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
