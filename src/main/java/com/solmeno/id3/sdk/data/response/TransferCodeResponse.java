/*
 * Server reply carrying a transfer code string; read-only here.
 */
package com.solmeno.id3.sdk.data.response;

public class TransferCodeResponse extends BaseResponse {

	private String transferCode;

	public String getTransferCode() {
		return transferCode;
	}
}
