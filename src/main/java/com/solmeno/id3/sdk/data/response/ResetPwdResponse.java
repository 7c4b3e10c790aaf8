/*
 * Reply wrapping one ResetPwdData, which toResetPwdData returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.ResetPwdData;

public class ResetPwdResponse extends BaseResponse {

	private ResetPwdData resetPwdData;

	public ResetPwdData toResetPwdData() {
		return resetPwdData;
	}
}
