/*
 * Server reply wrapping one User object, returned as held by getUser.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.User;

public class UserInfoResponse extends BaseResponse {

	private User user;

	public User getUser() {
		return user;
	}
}
