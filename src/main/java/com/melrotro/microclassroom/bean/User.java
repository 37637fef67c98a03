/*
 * Plain data holder for the signed-in user's profile, with every value kept as a string: ids,
 * contact details, names, the identity and power roles, school placement and picture. Callers
 * build it with the no-argument constructor and fill it through the setters. No field is
 * transient, so all of them are written whenever the object is serialised.
 */
package com.melrotro.microclassroom.bean;

import java.io.Serializable;

/**
 * The signed-in user. Kept in the preferences as a serialised, Base64-encoded object.
 */
public class User implements Serializable {

	/**
	 * A fixed serialVersionUID keeps users stored earlier readable after compatible edits to this
	 * class. Changing the value makes Java deserialisation reject every stored copy with
	 * InvalidClassException, so any code that reads the stored user must handle that failure.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userTelephone;
	private String userEmail;
	/**
	 * Not transient, so it is written into the serialised form together with the other fields.
	 */
	private String userPwd;
	private String userSex;
	private String userName;
	private String nickName;
	private String identity;
	/**
	 * createTime has only a setter; it is still written and read with the rest of the object.
	 */
	private String createTime;
	private String className;
	private String department;
	private String picture;
	private String power;
	private String school;

	public User() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserTelephone() {
		return userTelephone;
	}

	public void setUserTelephone(String userTelephone) {
		this.userTelephone = userTelephone;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
}
