/*
 * Server reply carrying a status string beside the BaseResponse fields.
 */
package com.solmeno.id3.sdk.data.response;

public class TransResultResponse extends BaseResponse {

	private String status;

	public String getStatus() {
		return status;
	}
}
