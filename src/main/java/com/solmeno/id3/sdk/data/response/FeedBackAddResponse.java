/*
 * Reply carrying the fbNo string beside BaseResponse's status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class FeedBackAddResponse extends BaseResponse {

	private String fbNo;

	public String getFbNo() {
		return fbNo;
	}
}
