/*
 * Reply carrying just the areaCode string, beside BaseResponse's status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class AreaDeleteResponse extends BaseResponse {

	private String areaCode;

	public String getAreaCode() {
		return areaCode;
	}
}
