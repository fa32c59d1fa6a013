/*
 * Data holder for a bill record: time and money as strings, an int status, and the name fields
 * fray_name and income_name, each with a plain getter and setter.
 */
package com.soldavel.entity;

public class Bills {
	private String time;
	/**
	 * Money is kept as text, so no parsing or rounding happens here.
	 */
	private String money;
	private int status;
	private String fray_name;
	private String income_name;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFray_name() {
		return fray_name;
	}

	public void setFray_name(String fray_name) {
		this.fray_name = fray_name;
	}

	public String getIncome_name() {
		return income_name;
	}

	public void setIncome_name(String income_name) {
		this.income_name = income_name;
	}
}
