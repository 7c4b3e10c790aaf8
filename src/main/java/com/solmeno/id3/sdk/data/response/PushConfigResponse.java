/*
 * Reply wrapping one PushConfig, which this SDK passes through without reading it.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.PushConfig;

public class PushConfigResponse extends BaseResponse {

	private PushConfig pushConfig;

	public PushConfig getPushConfig() {
		return pushConfig;
	}
}
