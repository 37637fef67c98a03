/*
 * Mutable holder for one Raking entry: id, name, nickName, picName and userId, a String score and
 * an int time. score is kept as a String and is never parsed here, while time is an int; a fresh
 * instance has null Strings and 0 for id and time.
 */
package com.melrotro.microclassroom.bean;

public class Raking {

	private int id;
	private String name;
	private String nickName;
	private String picName;
	private String score;
	private int time;
	private String userId;

	public Raking() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
