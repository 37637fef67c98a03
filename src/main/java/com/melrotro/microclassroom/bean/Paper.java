/*
 * Mutable holder for a test paper: an id and a name, then a name and a count for each of three
 * groups called radio, check and judge, plus regular, totalScore and totalTime as ints. Every
 * field is set on its own; nothing here computes totalScore or totalTime from the counts, so each
 * value is exactly what was last set, or 0 if never set.
 */
package com.melrotro.microclassroom.bean;

public class Paper {

	private int id;
	private String name;
	private String radioName;
	private String checkName;
	private String judgeName;
	private int radioCount;
	private int checkCount;
	private int judgeCount;
	private int regular;
	private int totalScore;
	private int totalTime;

	public Paper() {
	}

	public int getId() {
		return id;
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

	public String getRadioName() {
		return radioName;
	}

	public void setRadioName(String radioName) {
		this.radioName = radioName;
	}

	public String getCheckName() {
		return checkName;
	}

	public void setCheckName(String checkName) {
		this.checkName = checkName;
	}

	public String getJudgeName() {
		return judgeName;
	}

	public void setJudgeName(String judgeName) {
		this.judgeName = judgeName;
	}

	public void setRadioCount(int radioCount) {
		this.radioCount = radioCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	public void setJudgeCount(int judgeCount) {
		this.judgeCount = judgeCount;
	}

	public int getRegular() {
		return regular;
	}

	public void setRegular(int regular) {
		this.regular = regular;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}
}
