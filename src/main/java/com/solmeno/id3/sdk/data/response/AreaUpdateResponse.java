/*
 * Reply carrying only the area logo string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class AreaUpdateResponse extends BaseResponse {

	private String areaLogo;

	public String getAreaLogo() {
		return areaLogo;
	}
}
