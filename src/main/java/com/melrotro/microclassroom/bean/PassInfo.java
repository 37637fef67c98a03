/*
 * Carries pass and fail statistics for one exam: the exam name and total count, and for each side
 * a name, a count and a level. Values arrive either all at once through the eight-argument
 * constructor or one by one through setters on an empty instance. The two level fields have
 * getters but no setters, so only the full constructor sets them; after the empty constructor they
 * stay 0.
 */
package com.melrotro.microclassroom.bean;

public class PassInfo {
	private String examName;
	private int totalNum;
	
	private String passName;
	private int passNum;
	private int passLv;
	
	public String getExamName() {
		return examName;
	}
	public void setExamName(String examName) {
		this.examName = examName;
	}
	public int getTotalNum() {
		return totalNum;
	}
	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
	public String getPassName() {
		return passName;
	}
	public void setPassName(String passName) {
		this.passName = passName;
	}
	public int getPassNum() {
		return passNum;
	}
	public void setPassNum(int passNum) {
		this.passNum = passNum;
	}
	public int getPassLv() {
		return passLv;
	}

	
	
	private String noPassName;
	public String getNoPassName() {
		return noPassName;
	}
	public void setNoPassName(String noPassName) {
		this.noPassName = noPassName;
	}
	public int getNoPassNum() {
		return noPassNum;
	}
	public void setNoPassNum(int noPassNum) {
		this.noPassNum = noPassNum;
	}
	public int getNoPassLv() {
		return noPassLv;
	}
	private int noPassNum;
	private int noPassLv;

	/**
	 * Argument order puts totalNum last, after the fail-side values.
	 */
	public PassInfo(String examName,String passName,int passNum,int passLv,
			String noPassName,int noPassNum,int noPassLv,int totalNum){
		this.examName = examName;
		this.passName = passName;
		this.passNum = passNum;
		this.passLv = passLv;
		this.noPassName = noPassName;
		this.noPassNum = noPassNum;
		this.noPassLv = noPassLv;
		this.totalNum = totalNum;
	}
	public PassInfo(){
		
	}
}
