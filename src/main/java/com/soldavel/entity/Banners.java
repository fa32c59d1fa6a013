/*
 * Data holder for one banner URL string.
 */
package com.soldavel.entity;

public class Banners {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
