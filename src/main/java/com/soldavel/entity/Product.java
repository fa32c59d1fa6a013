package com.soldavel.entity;

import java.io.Serializable;

/**
 * Serializable product with id, name, price text and icon, so it can be placed in a Bundle or
 * Intent extra.
 */
public class Product implements Serializable {
	private int id;
	private String pname;
	private String money;
	private String icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
