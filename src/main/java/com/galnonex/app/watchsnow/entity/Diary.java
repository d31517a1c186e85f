package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import java.io.Serializable;

/**
 * 日记表 数据表：Diary
 */
public class Diary extends BmobObject implements Serializable {
	/**
	 * Keep this value fixed so previously serialized diaries can still be read back.
	 */
	private static final long serialVersionUID = -3017960527126854714L;
	
	/**
	 * Author and diary state constants start at 1, so a fresh int field (0) matches none of them
	 * until it is set.
	 */
	public static final int Author_State_Yes=1; //未投诉
	
	public static final int Author_State_Complaint=2; //投诉中
	
	public static final int State_Private=1; //日记状态：私密
	
	public static final int State_Public=2; //日记状态：大家可见
	
	public static final int State_Delete=3; //日记状态：已删除
	
	/**
	 * Stays -1 until setLocalId assigns a local database id.
	 */
	private long localId=-1;
	
	/**
	 * 日记的标题
	 */
	private String title;
	/**
	 * 日记的内容
	 */
	private String content;
	/**
	 * 日记的作者
	 */
	private User creator;
	/**
	 * 日记中的图片
	 */
	private BmobFile image;
	/**
	 * 日记中的语音
	 */
	private BmobFile voice;
	/**
	 * 本地语音uri
	 */
	private String voiceUri;
	/**
	 * 本地图片uri
	 */
	private String imglocalUri;
	/**
	 * 日记中语音的时间长度
	 */
	private String voiceLength;
	/**
	 * 日记中的位置经纬度
	 */
	private BmobGeoPoint location;
	/**
	 * 日记中的位置
	 */
	private String address;
	/**
	 * 日记点赞数
	 */
	private Integer praiseNum;
	/**
	 * 日记评论数
	 */
	private Integer commentNum;
	/**
	 * 用户投诉量
	 */
	private Integer complaintNum;
	
	/**
	 * 日记的评论
	 */
	private BmobRelation relationComment;
	/**
	 * 日记类型
	 */
	private int type;
	/**
	 * 状态
	 */
	private int state;
	
	/**
	 * 投诉状态
	 */
	private int authorState;
	/**
	 * 用户名
	 */
	private String nickName;
	
	/**
	 * 客户端创建时间
	 */
	private long clientTime;
	
	/**
	 * 获取用户投诉数量
	 * @return
	 */
	public Integer getComplaintNum() {
		// Unlike the praise and comment counts, this may return null.
		return complaintNum;
	}

	/**
	 * 设置用户投诉数量
	 * @param complaintNum
	 */
	public void setComplaintNum(Integer complaintNum) {
		this.complaintNum = complaintNum;
	}

	/**
	 * 获取客户端创建时间
	 * @return
	 */
	public long getClientTime() {
		return clientTime;
	}
	
	/**
	 * 设置客户端创建时间
	 * @param clientTime
	 */
	public void setClientTime(long clientTime) {
		this.clientTime = clientTime;
	}

	/**
	 * 得到本地数据库Id
	 * @return
	 */
	public long getLocalId() {
		return localId;
	}

	/**
	 * 设置本地数据库Id
	 * @param localId
	 */
	public void setLocalId(long localId) {
		this.localId = localId;
	}

	/**
	 * 获取用户名
	 * @return
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 设置用户名
	 * @param nickName
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 获取本地语音uri
	 * @return
	 */
	public String getVoiceUri() {
		return voiceUri;
	}

	/**
	 * 设置本地语音uri
	 * @param voiceUri
	 */
	public void setVoiceUri(String voiceUri) {
		this.voiceUri = voiceUri;
	}

	/**
	 * 获取本地图片uri
	 * @return
	 */
	public String getImglocalUri() {
		return imglocalUri;
	}

	/**
	 * 设置本地图片uri
	 * @param imglocalUri
	 */
	public void setImglocalUri(String imglocalUri) {
		this.imglocalUri = imglocalUri;
	}

	/**
	 * 获取日记中语音的时间长度
	 * @return
	 */
	public String getVoiceLength() {
		return voiceLength;
	}

	/**
	 * 设置日记中语音的时间长度
	 * @param voiceLength
	 */
	public void setVoiceLength(String voiceLength) {
		this.voiceLength = voiceLength;
	}

	/**
	 * 获取评论关系
	 * @return
	 */
	public BmobRelation getRelationComment() {
		return relationComment;
	}

	/**
	 * 设置评论关系
	 * @param relationComment
	 */
	public void setRelationComment(BmobRelation relationComment) {
		this.relationComment = relationComment;
	}

	/**
	 * 获取日记的标题
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置日记的标题
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取日记的内容
	 * @return
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 设置日记的内容
	 * @param content
	 */
	public void setContent(String content){
		this.content =content;
	}

	/**
	 * 获取日记中的图片
	 * @return
	 */
	public BmobFile getImage() {
		return image;
	}

	/**
	 * 设置日记中的图片
	 * @param image
	 */
	public void setImage(BmobFile image) {
		this.image = image;
	}

	/**
	 * 获取日记中的语音
	 * @return
	 */
	public BmobFile getVoice() {
		return voice;
	}

	/**
	 * 设置日记中的语音
	 * @param voice
	 */
	public void setVoice(BmobFile voice) {
		this.voice = voice;
	}

	/**
	 * 获取日记中位置经纬度
	 * @return
	 */
	public BmobGeoPoint getLocation() {
		return location;
	}

	/**
	 * 设置日记中位置经纬度
	 * @param location
	 */
	public void setLocation(BmobGeoPoint location) {
		this.location = location;
	}

	/**
	 * 获取日记中的位置
	 * @return
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * 设置日记中的位置
	 * @param address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 获取日记点赞数
	 * @return
	 */
	public Integer getPraiseNum() {
		// A missing count reads as 0, so callers can unbox safely; the setter still stores null as
		// given.
		return praiseNum!=null?praiseNum:0;
	}

	/**
	 * 设置日记点赞数
	 * @param praiseNum
	 */
	public void setPraiseNum(Integer praiseNum) {
		this.praiseNum = praiseNum;
	}

	/**
	 * 获取日记评论数
	 * @return
	 */
	public Integer getCommentNum() {
		// A missing count reads as 0; the field itself may stay null.
		return commentNum!=null?commentNum:0;
	}

	/**
	 * 设置日记评论数
	 * @param commentNum
	 */
	public void setCommentNum(Integer commentNum) {
		this.commentNum = commentNum;
	}

	/**
	 * 获取日记类型
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 设置日记类型
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取日记状态
	 * @return
	 */
	public int getState() {
		// Compare against State_Private, State_Public or State_Delete; 0 means never set.
		return state;
	}

	/**
	 * 获取投诉状态
	 * @return
	 */
	public int getAuthorState() {
		// Compare against Author_State_Yes or Author_State_Complaint; 0 means never set.
		return authorState;
	}

	/**
	 * 设置投诉状态
	 * @param authorState
	 */
	public void setAuthorState(int authorState) {
		this.authorState = authorState;
	}

	/**
	 * 设置日记状态
	 * @param state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 获取日记的创建者
	 * @return
	 */
	public User getCreator() {
		return creator;
	}

	/**
	 * 设置日记的创建者
	 * @param creator
	 */
	public void setCreator(User creator) {
		this.creator = creator;
	}
	
	

}
