/*
 * Server reply giving a policy version and a URL, both read-only strings here.
 */
package com.solmeno.id3.sdk.data.response.gdpr;

import com.solmeno.id3.sdk.data.response.BaseResponse;

public class GdprPolicyResponse extends BaseResponse {

	private String version;
	private String url;

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
}
