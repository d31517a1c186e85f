package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 积分记录表 数据表：ScoreAction; the newest row holds the running total and grade.
 */
public class ScoreAction extends BmobObject {

	private User user;
	private String description;
	private Integer number;
	private Integer totalNumber;
	private Integer grade;
	private String gradeName;
	private Long clientTime;

	public void setUser(User user) {
		this.user = user;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public Integer getTotalNumber() {
		return totalNumber != null ? totalNumber : 0;
	}

	public void setTotalNumber(Integer totalNumber) {
		this.totalNumber = totalNumber;
	}

	public Integer getGrade() {
		return grade;
	}

	public void setGrade(Integer grade) {
		this.grade = grade;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public Long getClientTime() {
		return clientTime != null ? clientTime : 0L;
	}

	public void setClientTime(Long clientTime) {
		this.clientTime = clientTime;
	}
}
