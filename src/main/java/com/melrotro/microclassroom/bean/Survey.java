/*
 * Holds one survey's id, title, start and end times, description and four int fields, and
 * implements Parcelable so it can pass between Android components. The times are Strings kept as
 * given. writeToParcel and the Parcel constructor share one layout: the int id, then four Strings,
 * then four ints. CREATOR rebuilds instances from that layout.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Survey implements Parcelable {

	private int id;
	private String title;
	private String startTime;
	private String endTime;
	private String describe;
	private int peopleCount;
	private int subjectCount;
	private int isShow;
	private int peopleAnsweredCount;

	public Survey() {
	}

	/**
	 * Reads in the exact order writeToParcel writes. The four trailing ints are all the same type,
	 * so swapping two of them raises no error and simply exchanges their values.
	 */
	protected Survey(Parcel in) {
		id = in.readInt();
		title = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		describe = in.readString();
		peopleCount = in.readInt();
		subjectCount = in.readInt();
		isShow = in.readInt();
		peopleAnsweredCount = in.readInt();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public int getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(int peopleCount) {
		this.peopleCount = peopleCount;
	}

	public int getSubjectCount() {
		return subjectCount;
	}

	public void setSubjectCount(int subjectCount) {
		this.subjectCount = subjectCount;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	/**
	 * peopleAnsweredCount is stored independently of peopleCount; nothing here relates the two.
	 */
	public int getPeopleAnsweredCount() {
		return peopleAnsweredCount;
	}

	public void setPeopleAnsweredCount(int peopleAnsweredCount) {
		this.peopleAnsweredCount = peopleAnsweredCount;
	}

	/**
	 * 0 means the parcel holds no file descriptors, which fits these plain int and String fields.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(describe);
		dest.writeInt(peopleCount);
		dest.writeInt(subjectCount);
		dest.writeInt(isShow);
		dest.writeInt(peopleAnsweredCount);
	}

	public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
		@Override
		public Survey createFromParcel(Parcel in) {
			return new Survey(in);
		}

		@Override
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};
}
