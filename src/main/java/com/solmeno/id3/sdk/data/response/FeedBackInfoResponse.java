/*
 * Reply wrapping one FeedBackInfo, whose contents this SDK passes through without reading.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.FeedBackInfo;

public class FeedBackInfoResponse extends BaseResponse {

	private FeedBackInfo feedbackInfo;

	public FeedBackInfo getFeedbackInfo() {
		return feedbackInfo;
	}
}
