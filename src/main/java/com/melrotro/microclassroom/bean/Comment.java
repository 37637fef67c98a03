/*
 * Holds one comment (id, commenter, department, content and userId, all Strings) and implements
 * Parcelable so it can be passed through a Parcel. An instance can be built empty and filled by
 * setters, built in one step by the five-argument constructor, or rebuilt by CREATOR from a Parcel
 * that writeToParcel filled.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	private String id;
	private String commenter;
	private String department;
	private String content;
	private String userId;

	public Comment() {
	}

	/**
	 * Arguments follow the same order as the parcel layout: id, commenter, department, content,
	 * userId.
	 */
	public Comment(String id, String commenter, String department, String content, String userId) {
		this.id = id;
		this.commenter = commenter;
		this.department = department;
		this.content = content;
		this.userId = userId;
	}

	/**
	 * Must read the five Strings in the same order writeToParcel writes them; a null written by
	 * writeString comes back as null.
	 */
	protected Comment(Parcel in) {
		id = in.readString();
		commenter = in.readString();
		department = in.readString();
		content = in.readString();
		userId = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommenter() {
		return commenter;
	}

	public void setCommenter(String commenter) {
		this.commenter = commenter;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(commenter);
		dest.writeString(department);
		dest.writeString(content);
		dest.writeString(userId);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
