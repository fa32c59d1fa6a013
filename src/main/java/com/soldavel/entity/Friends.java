/*
 * Data holder for a friend that SwipeAdapter shows by name and phone, with an extra furl string.
 */
package com.soldavel.entity;

public class Friends {
	/**
	 * fid has a setter but no getter, so it cannot be read from outside.
	 */
	private int fid;
	private String name;
	private String phone;
	private String furl;

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFurl() {
		return furl;
	}

	public void setFurl(String furl) {
		this.furl = furl;
	}
}
