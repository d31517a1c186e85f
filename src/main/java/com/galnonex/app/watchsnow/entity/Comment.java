package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 评论表 数据表：Comment
 */
public class Comment extends BmobObject {

	private User commenter;
	private User beComment;
	private String content;

	public User getCommenter() {
		return commenter;
	}

	public void setCommenter(User commenter) {
		this.commenter = commenter;
	}

	public User getBeComment() {
		return beComment;
	}

	public void setBeComment(User beComment) {
		this.beComment = beComment;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
