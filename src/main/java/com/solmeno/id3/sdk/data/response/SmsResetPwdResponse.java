/*
 * Reply carrying one noticeCode string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class SmsResetPwdResponse extends BaseResponse {

	private String noticeCode;

	public String getNoticeCode() {
		return noticeCode;
	}
}
