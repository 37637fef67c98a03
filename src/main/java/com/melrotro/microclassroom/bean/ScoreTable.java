/*
 * Mutable holder for one score-table row: a name and a username as Strings, and score and isOver
 * as ints. Values are stored as set: 0 for the ints and null for the Strings until set.
 */
package com.melrotro.microclassroom.bean;

public class ScoreTable {

	private String name;
	private String username;
	private int score;
	private int isOver;

	public ScoreTable() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getIsOver() {
		return isOver;
	}

	public void setIsOver(int isOver) {
		this.isOver = isOver;
	}
}
