/*
 * Reply carrying one logoUrl string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class LogoResponse extends BaseResponse {

	private String logoUrl;

	public String getLogoUrl() {
		return logoUrl;
	}
}
