/*
 * Mutable holder for one exam subject. It keeps scalar details (id, name, score, question text,
 * difficult, anaylse, type, sureRate and isTrue), plus the options, selectedCount, correctOptions
 * and optionIds arrays and a list of selected option ids. Nothing is validated or derived here,
 * and the arrays are not checked for matching lengths.
 */
package com.melrotro.microclassroom.bean;

import java.util.List;

public class Subject {

	private int id;
	private String name;
	/**
	 * examid is a String although id is an int; no conversion happens between them.
	 */
	private String examid;
	private int score;
	private String question;
	private String difficult;
	private String anaylse;
	private String type;
	private String sureRate;
	private String isTrue;
	/**
	 * The arrays and the list are stored and returned by reference with no copy, so changing an
	 * element through a getter's result changes this object too; all are null until set.
	 */
	private String[] options;
	private String[] selectedCount;
	private int[] correctOptions;
	private int[] optionIds;
	private List<Integer> selectedOptionId;

	public Subject() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Callers reach name through getname and setname, spelled in lower case.
	 */
	public String getname() {
		return name;
	}

	public void setname(String name) {
		this.name = name;
	}

	public String getExamid() {
		return examid;
	}

	public void setExamid(String examid) {
		this.examid = examid;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getDifficult() {
		return difficult;
	}

	public void setDifficult(String difficult) {
		this.difficult = difficult;
	}

	public String getAnaylse() {
		return anaylse;
	}

	public void setAnaylse(String anaylse) {
		this.anaylse = anaylse;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSureRate() {
		return sureRate;
	}

	public void setSureRate(String sureRate) {
		this.sureRate = sureRate;
	}

	public String getIsTrue() {
		return isTrue;
	}

	public void setIsTrue(String isTrue) {
		this.isTrue = isTrue;
	}

	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options;
	}

	public String[] getSelectedCount() {
		return selectedCount;
	}

	public void setSelectedCount(String[] selectedCount) {
		this.selectedCount = selectedCount;
	}

	public int[] getCorrectOptions() {
		return correctOptions;
	}

	public void setCorrectOptions(int[] correctOptions) {
		this.correctOptions = correctOptions;
	}

	public int[] getOptionIds() {
		return optionIds;
	}

	public void setOptionIds(int[] optionIds) {
		this.optionIds = optionIds;
	}

	public List<Integer> getSelectedOptionId() {
		return selectedOptionId;
	}

	public void setSelectedOptionId(List<Integer> selectedOptionId) {
		this.selectedOptionId = selectedOptionId;
	}
}
