/*
 * Holds one downloadable resource together with its course's id, name, picture and teacher name,
 * and serves both as a stored row and as a Parcelable passed between Android components. Its first
 * eleven fields repeat those of Resource, so legacy rows can be copied field by field; the last
 * four add the course context. writeToParcel and the Parcel constructor share one fixed layout of
 * fifteen values, and CREATOR rebuilds instances from it.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A resource the user has downloaded or may download. Also a DbUtils entity: one column per
 * non-static, non-transient field, with {@code id} as the id column.
 */
public class ResourceDownload implements Parcelable {

	private int id;
	private int resId;
	private String name;
	private int categoryId;
	private String createTime;
	private String picName;
	private String resName;
	private int isShow;
	private String resSize;
	private int resType;
	private int status;
	/**
	 * The four course fields below are Strings, courseId included, while resId and categoryId
	 * above are ints.
	 */
	private String courseId;
	private String courseName;
	private String coursePic;
	private String teacherName;

	public ResourceDownload() {
	}

	/**
	 * Reads the fifteen values in writeToParcel's order, with ints and Strings interleaved (id and
	 * resId as ints, then name, then categoryId, and so on). Reading an int where a String was
	 * written misaligns every later field, so both methods must change together.
	 */
	protected ResourceDownload(Parcel in) {
		id = in.readInt();
		resId = in.readInt();
		name = in.readString();
		categoryId = in.readInt();
		createTime = in.readString();
		picName = in.readString();
		resName = in.readString();
		isShow = in.readInt();
		resSize = in.readString();
		resType = in.readInt();
		status = in.readInt();
		courseId = in.readString();
		courseName = in.readString();
		coursePic = in.readString();
		teacherName = in.readString();
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public String getResSize() {
		return resSize;
	}

	public void setResSize(String resSize) {
		this.resSize = resSize;
	}

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public String getCoursePic() {
		return coursePic;
	}

	public void setCoursePic(String coursePic) {
		this.coursePic = coursePic;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Adding a field means adding it here and in the Parcel constructor at the same position and
	 * with the same type; because the class is also stored, the field gains a column as well.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(resId);
		dest.writeString(name);
		dest.writeInt(categoryId);
		dest.writeString(createTime);
		dest.writeString(picName);
		dest.writeString(resName);
		dest.writeInt(isShow);
		dest.writeString(resSize);
		dest.writeInt(resType);
		dest.writeInt(status);
		dest.writeString(courseId);
		dest.writeString(courseName);
		dest.writeString(coursePic);
		dest.writeString(teacherName);
	}

	public static final Parcelable.Creator<ResourceDownload> CREATOR = new Parcelable.Creator<ResourceDownload>() {
		@Override
		public ResourceDownload createFromParcel(Parcel in) {
			return new ResourceDownload(in);
		}

		@Override
		public ResourceDownload[] newArray(int size) {
			return new ResourceDownload[size];
		}
	};
}
