/*
 * Holds a course's details and travels between Android components as a Parcelable. Eight fields
 * are Strings, the resource total and click count included, so they are stored as received and
 * never parsed; star is a float, and attention and resMenuStatus are ints. writeToParcel and the
 * Parcel constructor share one fixed layout: the eight Strings, then the float, then the two ints.
 * CREATOR rebuilds instances from that layout.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Course implements Parcelable {

	private String id;
	private String name;
	private String content;
	private String iconName;
	private String resTotal;
	private String clickCount;
	private String teachName;
	private String teachDetail;
	private float star;
	private int attention;
	private int resMenuStatus;

	public Course() {
	}

	/**
	 * Reads in writeToParcel's order: Strings first, then readFloat for star, then readInt twice;
	 * reading the wrong type at any position misreads every field after it.
	 */
	protected Course(Parcel in) {
		id = in.readString();
		name = in.readString();
		content = in.readString();
		iconName = in.readString();
		resTotal = in.readString();
		clickCount = in.readString();
		teachName = in.readString();
		teachDetail = in.readString();
		star = in.readFloat();
		attention = in.readInt();
		resMenuStatus = in.readInt();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getResTotal() {
		return resTotal;
	}

	public void setResTotal(String resTotal) {
		this.resTotal = resTotal;
	}

	public String getClickCount() {
		return clickCount;
	}

	public void setClickCount(String clickCount) {
		this.clickCount = clickCount;
	}

	public String getTeachName() {
		return teachName;
	}

	public void setTeachName(String teachName) {
		this.teachName = teachName;
	}

	public String getTeachDetail() {
		return teachDetail;
	}

	public void setTeachDetail(String teachDetail) {
		this.teachDetail = teachDetail;
	}

	public float getStar() {
		return star;
	}

	public void setStar(float star) {
		this.star = star;
	}

	/**
	 * Returns the stored int unchanged despite the is prefix; no conversion to boolean happens
	 * here, and an instance from the no-argument constructor holds 0.
	 */
	public int isAttention() {
		return attention;
	}

	public void setAttention(int attention) {
		this.attention = attention;
	}

	public int getResMenuStatus() {
		return resMenuStatus;
	}

	public void setResMenuStatus(int resMenuStatus) {
		this.resMenuStatus = resMenuStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is not used: every field is written the same way whatever the caller passes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(content);
		dest.writeString(iconName);
		dest.writeString(resTotal);
		dest.writeString(clickCount);
		dest.writeString(teachName);
		dest.writeString(teachDetail);
		dest.writeFloat(star);
		dest.writeInt(attention);
		dest.writeInt(resMenuStatus);
	}

	public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
		@Override
		public Course createFromParcel(Parcel in) {
			return new Course(in);
		}

		@Override
		public Course[] newArray(int size) {
			return new Course[size];
		}
	};
}
