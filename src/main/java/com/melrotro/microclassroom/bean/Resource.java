/*
 * Read-only view of a legacy download row: eleven fields with getters only and no setters. The
 * fields match the first eleven of ResourceDownload in name and type, so each getter's value can
 * be passed to the setter of the same name there.
 */
package com.melrotro.microclassroom.bean;

/**
 * Legacy DbUtils entity for downloaded resources. Rows are read once at start-up, copied into
 * {@link ResourceDownload} and the table is dropped; DbUtils fills the fields by reflection.
 */
public class Resource {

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

	public Resource() {
	}

	public int getId() {
		return id;
	}

	public int getResId() {
		return resId;
	}

	public String getName() {
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getPicName() {
		return picName;
	}

	public String getResName() {
		return resName;
	}

	public int getIsShow() {
		return isShow;
	}

	public String getResSize() {
		return resSize;
	}

	public int getResType() {
		return resType;
	}

	public int getStatus() {
		return status;
	}
}
