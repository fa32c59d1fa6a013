package com.soldavel.entity;

/**
 * Data holder with an int oid, a name, money as a string, a type and an int status.
 */
public class MyRecoder {
	private int oid;
	private String name;
	private String money;
	/**
	 * type has a setter but no getter.
	 */
	private String type;
	private int status;

	public int getOid() {
		return oid;
	}

	public void setOid(int oid) {
		this.oid = oid;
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

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
