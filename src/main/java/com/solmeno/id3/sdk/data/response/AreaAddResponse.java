/*
 * Reply carrying an area code, an area logo and a child code, each a plain string read back
 * unchanged.
 */
package com.solmeno.id3.sdk.data.response;

public class AreaAddResponse extends BaseResponse {

	private String areaCode;
	private String areaLogo;
	private String childCode;

	public String getAreaCode() {
		return areaCode;
	}

	public String getAreaLogo() {
		return areaLogo;
	}

	public String getChildCode() {
		return childCode;
	}
}
