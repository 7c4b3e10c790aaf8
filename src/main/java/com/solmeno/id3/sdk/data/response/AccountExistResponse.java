/*
 * Carries the server's isRegistered flag as a raw int, beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class AccountExistResponse extends BaseResponse {

	private int isRegistered;

	public int getIsRegistered() {
		return isRegistered;
	}
}
