/*
 * Server reply wrapping one TransferInfo, returned as held by toTransferInfo.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.TransferInfo;

public class TransferResponse extends BaseResponse {

	private TransferInfo transferInfo;

	public TransferInfo toTransferInfo() {
		return transferInfo;
	}
}
