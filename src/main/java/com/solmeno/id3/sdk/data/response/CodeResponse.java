/*
 * Reply carrying a single code string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class CodeResponse extends BaseResponse {

	private String code;

	public String getCode() {
		return code;
	}
}
