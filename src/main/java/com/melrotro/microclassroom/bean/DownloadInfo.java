/*
 * Carries the state of one file download between util.DownloadManager and storage. Plain fields
 * hold the URL, the target name and path, the progress and total length, and the resume and rename
 * flags. The state crosses the storage boundary as a String through getState and setState, and the
 * live handler is attached only while a transfer runs.
 */
package com.melrotro.microclassroom.bean;

import java.io.File;

import com.lidroid.xutils.http.HttpHandler;

/**
 * One download record of util.DownloadManager. All fields but the handler are plain values, so
 * the record can be stored by DbUtils ({@code id} is the id column); the state is kept by the
 * name of its {@link HttpHandler.State} constant. The handler is transient: it belongs to the
 * running transfer only.
 */
public class DownloadInfo {

	private int id;
	private String downloadUrl;
	private String fileName;
	private String fileSavePath;
	/**
	 * Both are kept as long, so values above Integer.MAX_VALUE still fit.
	 */
	private long progress;
	private long fileLength;
	private boolean autoResume;
	private boolean autoRename;
	private String state;
	private transient HttpHandler<File> handler;

	public DownloadInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public boolean isAutoRename() {
		return autoRename;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	/**
	 * @return the state, or null if none has been set yet
	 */
	public HttpHandler.State getState() {
		// valueOf throws IllegalArgumentException if the stored text names no constant, so the
		// column must only ever hold names written by setState.
		return state == null ? null : HttpHandler.State.valueOf(state);
	}

	public void setState(HttpHandler.State state) {
		// Stores the constant's name, so setState(x) followed by getState() returns x, and null
		// round-trips as null.
		this.state = state == null ? null : state.name();
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}
}
