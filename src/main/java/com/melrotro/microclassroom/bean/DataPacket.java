/*
 * Holds one exam submission: exam, paper and user ids, a finished flag, total time, score and a
 * list of per-subject answers. Answers are appended with add, and getList hands out that same list
 * rather than a copy. Each SubjectAnswer pairs a subject id with its list of chosen answer
 * integers.
 */
package com.melrotro.microclassroom.bean;

import java.util.ArrayList;
import java.util.List;

public class DataPacket {
	
	private int ExamId;
	private int PaperId;
	private int UserId;
	private int IsOver;
	private int TotalTime;
	
	private int Score;
	/**
	 * Created empty, so a packet with no add calls still returns a non-null list.
	 */
	private List<SubjectAnswer> DataList= new ArrayList<SubjectAnswer>();
	
	public int getExamId() {
		return ExamId;
	}
	public void setExamId(int examId) {
		ExamId = examId;
	}
	public int getPaperId() {
		return PaperId;
	}
	public void setPaperId(int paperId) {
		PaperId = paperId;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getIsOver() {
		return IsOver;
	}
	public void setIsOver(int isOver) {
		IsOver = isOver;
	}
	public int getScore() {
		return Score;
	}
	public void setScore(int score) {
		Score = score;
	}
	
	public List<SubjectAnswer> getList() {
		return DataList;
	}
	
	public void add(SubjectAnswer subjectAnswer){
		DataList.add(subjectAnswer);
	}
	public int getTotalTime() {
		return TotalTime;
	}
	public void setTotalTime(int totalTime) {
		TotalTime = totalTime;
	}
	
	public static class SubjectAnswer {
		private int SubjectId;
		/**
		 * Null until setList is called; setList stores the given list itself.
		 */
		private List<Integer> Answers;
		public int getId() {
			return SubjectId;
		}
		public void setId(int id) {
			SubjectId = id;
		}
		public List<Integer> getList() {
			return Answers;
		}
		public void setList(List<Integer> list) {
			Answers = list;
		}
		
		
	}
}
