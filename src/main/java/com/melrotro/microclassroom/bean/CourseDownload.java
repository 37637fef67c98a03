/*
 * Mutable holder summarising a course's downloads: course id, name and picture name, teacher, the
 * resource count as an int and the total size as a float. Values are stored exactly as set;
 * nothing here derives resNum or totalSize from other data, so callers must keep them consistent.
 */
package com.melrotro.microclassroom.bean;

public class CourseDownload {

	private String courseId;
	private String courseName;
	private String coursePicName;
	private String teacher;
	private int resNum;
	private float totalSize;

	public CourseDownload() {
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

	public String getCoursePicName() {
		return coursePicName;
	}

	public void setCoursePicName(String coursePicName) {
		this.coursePicName = coursePicName;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public int getResNum() {
		return resNum;
	}

	public void setResNum(int resNum) {
		this.resNum = resNum;
	}

	public float getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(float totalSize) {
		this.totalSize = totalSize;
	}
}
