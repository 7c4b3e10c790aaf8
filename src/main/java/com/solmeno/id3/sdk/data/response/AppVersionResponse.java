/*
 * Reply holding one AppVersion, null until deserialization fills the field.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.AppVersion;

public class AppVersionResponse extends BaseResponse {

	private AppVersion appVersion;

	public AppVersion getAppVersion() {
		return appVersion;
	}
}
