package com.selmevia.inscribe.domain;

/**
 * What UploaderSecurityService keeps for each private key: who asked for it, when, and from
 * which address.
 */
public class UploaderSecurity {

	private String username;
	private long createdTimeStamp;
	private String requestersIPAddress;

	public UploaderSecurity(String username, long createdTimeStamp, String requestersIPAddress) {
		this.username = username;
		this.createdTimeStamp = createdTimeStamp;
		this.requestersIPAddress = requestersIPAddress;
	}

	public String getUsername() {
		return username;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public String getRequestersIPAddress() {
		return requestersIPAddress;
	}
}
