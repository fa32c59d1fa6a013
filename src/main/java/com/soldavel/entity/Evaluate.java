/*
 * Data holder for a review: content, product name, time, and the reviewer's head image and name,
 * all strings with plain getters and setters.
 */
package com.soldavel.entity;

public class Evaluate {
	private String content;
	private String pname;
	/**
	 * Time is kept as text, and no format is checked.
	 */
	private String time;
	private String user_head;
	private String user_name;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUser_head() {
		return user_head;
	}

	public void setUser_head(String user_head) {
		this.user_head = user_head;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
}
