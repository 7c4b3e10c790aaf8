/*
 * Reply wrapping one MsgState, which this SDK passes through unread.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.MsgState;

public class MsgStateResponse extends BaseResponse {

	private MsgState msgState;

	public MsgState getMsgState() {
		return msgState;
	}
}
