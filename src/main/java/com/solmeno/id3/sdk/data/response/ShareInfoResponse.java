/*
 * Reply wrapping one ShareInfo, which toshareInfo returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.ShareInfo;

public class ShareInfoResponse extends BaseResponse {

	private ShareInfo shareInfo;

	public ShareInfo toshareInfo() {
		return shareInfo;
	}
}
