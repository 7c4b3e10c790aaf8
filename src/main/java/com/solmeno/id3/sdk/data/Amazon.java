/*
 * Holds an account link's access and refresh tokens, an expiry count and three status strings as a
 * plain serializable bean. Callers fill it through the setters, or refresh an existing instance in
 * place with update.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

public class Amazon implements Serializable, Cloneable {

	private String amazonAccessToken;
	private String amazonRefreshToken;
	private int expireIn;
	private String linkStatus;
	private String enableStatus;
	private String linkType;
	
	private static final long serialVersionUID = 3531684373708130100L;

	public String getAmazonAccessToken() {
		return amazonAccessToken;
	}

	public String getAmazonRefreshToken() {
		return amazonRefreshToken;
	}

	public String getEnableStatus() {
		return enableStatus;
	}

	public int getExpireIn() {
		return expireIn;
	}

	public String getLinkStatus() {
		return linkStatus;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setAmazonAccessToken(String amazonAccessToken) {
		this.amazonAccessToken = amazonAccessToken;
	}

	public void setAmazonRefreshToken(String amazonRefreshToken) {
		this.amazonRefreshToken = amazonRefreshToken;
	}

	public void setEnableStatus(String enableStatus) {
		this.enableStatus = enableStatus;
	}

	public void setExpireIn(int expireIn) {
		this.expireIn = expireIn;
	}

	public void setLinkStatus(String linkStatus) {
		this.linkStatus = linkStatus;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	
	/**
	 * Overwrites all six data fields with the argument's values. The strings are copied by
	 * reference, and the serialVersionUID is untouched. A null argument throws
	 * NullPointerException before any field changes.
	 */
	public void update(Amazon amazon) {
		this.amazonAccessToken = amazon.getAmazonAccessToken();
		this.amazonRefreshToken = amazon.getAmazonRefreshToken();
		this.expireIn = amazon.getExpireIn();
		this.linkStatus = amazon.getLinkStatus();
		this.enableStatus = amazon.getEnableStatus();
		this.linkType = amazon.getLinkType();
	}
}
