/*
 * Reply carrying one presigned string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class FeedbackUrlResponse extends BaseResponse {

	private String presigned;

	public String getPresigned() {
		return presigned;
	}
}
