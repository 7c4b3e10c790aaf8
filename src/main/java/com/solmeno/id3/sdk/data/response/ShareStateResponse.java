/*
 * Reply wrapping one ShareState, which toShareState returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.ShareState;

public class ShareStateResponse extends BaseResponse {

	private ShareState shareState;

	public ShareState toShareState() {
		return shareState;
	}
}
