/*
 * Reply carrying one destUser string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class DestUserResponse extends BaseResponse {

	private String destUser;

	public String getDestUser() {
		return destUser;
	}
}
