/*
 * Reply holding a list of FeedBack entries, passed through unread and uncopied.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.FeedBack;
import java.util.List;

public class FeedbackListResponse extends BaseResponse {

	private List<FeedBack> feedbacks;

	public List<FeedBack> getFeedbacks() {
		return feedbacks;
	}
}
