/*
 * Holds one survey question and its options as a list of SurveyOption. setList stores the given
 * list reference, so changes made through getList are seen by this object.
 */
package com.melrotro.microclassroom.bean;

import java.util.List;

public class SurveyQuestion {

	private int id;
	private String title;
	private String subjectType;
	/**
	 * Set on its own. Nothing here keeps it equal to the sum of the options' peopleCount values.
	 */
	private int totalCount;
	private List<SurveyOption> list;

	public SurveyQuestion() {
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

	public void setSubjectType(String subjectType) {
		this.subjectType = subjectType;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<SurveyOption> getList() {
		return list;
	}

	public void setList(List<SurveyOption> list) {
		this.list = list;
	}
}
