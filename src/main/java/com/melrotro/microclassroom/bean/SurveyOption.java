/*
 * Holds one answer option of a survey question: its title, the number of people who chose it, and
 * a share of the answers. The share is kept as a ready-made string.
 */
package com.melrotro.microclassroom.bean;

public class SurveyOption {

	private int id;
	private String title;
	private int peopleCount;
	/**
	 * Stored as text, so it is shown with whatever formatting the producer gave it. Nothing here
	 * derives it from peopleCount.
	 */
	private String percent;

	public SurveyOption() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(int peopleCount) {
		this.peopleCount = peopleCount;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}
}
