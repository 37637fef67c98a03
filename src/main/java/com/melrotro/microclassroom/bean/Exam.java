/*
 * Mutable holder for one exam as shown to a user: ids of the exam and its paper, start and end
 * dates as raw Strings, paper and exam names, and the int fields isShow, score, seconds and
 * isOver. Nothing is parsed or checked here; dates keep whatever format they were set with, and
 * ints are 0 until set.
 */
package com.melrotro.microclassroom.bean;

public class Exam {

	private int id;
	private int paperId;
	private String startDate;
	private String endDate;
	private String paperName;
	private String name;
	private int isShow;
	private int score;
	private int seconds;
	private int isOver;

	public Exam() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPaperId() {
		return paperId;
	}

	public void setPaperId(int paperId) {
		this.paperId = paperId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public int getIsOver() {
		return isOver;
	}

	public void setIsOver(int isOver) {
		this.isOver = isOver;
	}
}
