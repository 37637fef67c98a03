/*
 * Pairs an exam name with a score and a totalScore, both ints and kept as set; no ratio or
 * percentage is derived here.
 */
package com.melrotro.microclassroom.bean;

public class StatisticsScore {

	private String examName;
	private int score;
	private int totalScore;

	public StatisticsScore() {
	}

	public String getExamName() {
		return examName;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}
}
