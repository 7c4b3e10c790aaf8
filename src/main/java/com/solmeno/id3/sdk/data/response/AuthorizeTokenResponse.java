/*
 * Reply carrying an access token, a refresh token and a user code together, each read-only through
 * its getter with no setters.
 */
package com.solmeno.id3.sdk.data.response;

public class AuthorizeTokenResponse extends BaseResponse {

	private String accessToken;
	private String refreshToken;
	private String userCode;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUserCode() {
		return userCode;
	}
}
