/*
 * Reply carrying the subs value as one string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class SubscriptionResponse extends BaseResponse {

	private String subs;

	public String getSubs() {
		return subs;
	}
}
