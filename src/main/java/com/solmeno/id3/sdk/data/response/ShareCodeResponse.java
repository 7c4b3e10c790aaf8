/*
 * Reply carrying one shareCode string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class ShareCodeResponse extends BaseResponse {

	private String shareCode;

	public String getShareCode() {
		return shareCode;
	}
}
