package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 积分等级名表 数据表：ScoreName; a grade starts at min_score.
 */
public class ScoreName extends BmobObject {

	private Integer grade;
	private String name;
	private Integer min_score;

	public Integer getGrade() {
		return grade;
	}

	public String getName() {
		return name;
	}

	public Integer getMin_score() {
		return min_score != null ? min_score : 0;
	}
}
