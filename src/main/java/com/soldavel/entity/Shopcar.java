/*
 * Cart line. id is sent as cid by StringUtils.changeArrayDateToJson, along with pid and count. It
 * also carries display fields: name, unit money, picture URL, the total as both the allmoney
 * string and the d_money double. It is Serializable so it can be passed between screens.
 */
package com.soldavel.entity;

import java.io.Serializable;

public class Shopcar implements Serializable {
	private int id;
	private int pid;
	private int count;
	/**
	 * uid has a setter but no getter.
	 */
	private String uid;
	private String name;
	private String money;
	private String picurl;
	/**
	 * allmoney and d_money are each set on their own. Nothing here keeps them in step with money
	 * times count.
	 */
	private String allmoney;
	private double d_money;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getAllmoney() {
		return allmoney;
	}

	public void setAllmoney(String allmoney) {
		this.allmoney = allmoney;
	}

	public double getD_money() {
		return d_money;
	}

	public void setD_money(double d_money) {
		this.d_money = d_money;
	}
}
