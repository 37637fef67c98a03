/*
 * Pairs an id and a name with an int count, num, and supplies a comparator that sorts by that
 * count. For example, counts 3, 7 and 5 sort to 7, 5, 3; equal counts compare as 0, so the sort
 * decides their relative order.
 */
package com.melrotro.microclassroom.bean;

import java.util.Comparator;

public class CourseStatistics {

	private String id;
	private String name;
	private int num;

	public CourseStatistics() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * Orders by num, largest first, so the first element after sorting holds the maximum.
	 */
	public static class CourseStatisticsComparator implements Comparator<CourseStatistics> {

		public CourseStatisticsComparator() {
		}

		@Override
		public int compare(CourseStatistics lhs, CourseStatistics rhs) {
			if (lhs.getNum() > rhs.getNum()) {
				return -1;
			}
			if (lhs.getNum() < rhs.getNum()) {
				return 1;
			}
			return 0;
		}
	}
}
