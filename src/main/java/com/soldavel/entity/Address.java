/*
 * Data holder for an address entry: an id, a contact name, a phone, the address text in add, and
 * an int status, with plain getters and setters and no checks.
 */
package com.soldavel.entity;

public class Address {
	private int id;
	private String name;
	private String phone;
	private String add;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
