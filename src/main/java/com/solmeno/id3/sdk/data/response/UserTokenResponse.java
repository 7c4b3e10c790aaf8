/*
 * Server reply holding an access token and a refresh token; unlike the read-only replies here,
 * both can also be set afterwards.
 */
package com.solmeno.id3.sdk.data.response;

public class UserTokenResponse extends BaseResponse {

	private String accessToken;
	private String refreshToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
