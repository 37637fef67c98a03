/*
 * Holds one question with its author, creation time, text, answer count, images, where and video
 * fields, and implements Parcelable so it can pass between Android components. All fields are
 * Strings except totalAnswer, which is an int. writeToParcel and the Parcel constructor share one
 * layout: six Strings, then the int, then three more Strings. CREATOR rebuilds instances from that
 * layout.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Question implements Parcelable {

	private String id;
	private String username;
	private String picName;
	private String createTime;
	private String questionContent;
	private String userId;
	private int totalAnswer;
	private String images;
	private String where;
	private String video;

	public Question() {
	}

	/**
	 * Reads id through userId, then readInt for totalAnswer, then images, where and video,
	 * matching writeToParcel exactly; a field added to one method but not the other shifts every
	 * later read.
	 */
	protected Question(Parcel in) {
		id = in.readString();
		username = in.readString();
		picName = in.readString();
		createTime = in.readString();
		questionContent = in.readString();
		userId = in.readString();
		totalAnswer = in.readInt();
		images = in.readString();
		where = in.readString();
		video = in.readString();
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

	public String getQuestionContent() {
		return questionContent;
	}

	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * totalAnswer is stored as given and is not derived from any list of Answer objects; it is 0
	 * until set.
	 */
	public int getTotalAnswer() {
		return totalAnswer;
	}

	public void setTotalAnswer(int totalAnswer) {
		this.totalAnswer = totalAnswer;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is ignored; the same ten values are written whatever it holds.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(username);
		dest.writeString(picName);
		dest.writeString(createTime);
		dest.writeString(questionContent);
		dest.writeString(userId);
		dest.writeInt(totalAnswer);
		dest.writeString(images);
		dest.writeString(where);
		dest.writeString(video);
	}

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel in) {
			return new Question(in);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};
}
