package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;

/**
 * 用户表, the backend's user table. A missing count reads as 0; the fields themselves may stay null.
 */
public class User extends BmobUser {

	private String nickName;
	private Integer sex; // FData.Sexy_Female / FData.Sexy_Male
	private String sign;
	private BmobFile portrait;
	private BmobGeoPoint location;
	private Integer scoreNum;
	private Integer grade;
	private String gradeName;
	private String regAddress;
	private String loginAddress;
	private String imei;
	private String phoneName;
	private String phone;
	private String age;
	private String profession;
	private String extras; // the password hash (Utils.hashPassword), checked when it is changed

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Integer getSex() {
		return sex != null ? sex : 0;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public BmobFile getPortrait() {
		return portrait;
	}

	public void setPortrait(BmobFile portrait) {
		this.portrait = portrait;
	}

	public BmobGeoPoint getLocation() {
		return location;
	}

	public void setLocation(BmobGeoPoint location) {
		this.location = location;
	}

	public Integer getScoreNum() {
		return scoreNum != null ? scoreNum : 0;
	}

	public void setScoreNum(Integer scoreNum) {
		this.scoreNum = scoreNum;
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

	public void setRegAddress(String regAddress) {
		this.regAddress = regAddress;
	}

	public void setLoginAddress(String loginAddress) {
		this.loginAddress = loginAddress;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}
}
