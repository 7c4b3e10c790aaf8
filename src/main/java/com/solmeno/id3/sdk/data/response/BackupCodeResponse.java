/*
 * Reply carrying one backupCode string beside BaseResponse's retCode and retMsg.
 */
package com.solmeno.id3.sdk.data.response;

public class BackupCodeResponse extends BaseResponse {

	private String backupCode;

	public String getBackupCode() {
		return backupCode;
	}
}
