package com.solmeno.id3.sdk.data.response;

import java.util.Arrays;
import java.util.List;

/**
 * Common part of every reply of the cloud API: retCode "20000" means success, anything else is an
 * error whose text is in retMsg.
 */
public class BaseResponse {

	public static final String SUCCESS = "20000";
	/**
	 * Codes telling that the access token is invalid or expired: the user must sign in again.
	 */
	public static final List<String> RE_LOGIN_CODES = Arrays.asList("20002", "20003");

	private String retCode;
	private String retMsg;

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public boolean isSuccess() {
		return SUCCESS.equals(retCode);
	}

	public boolean isNeedReLogin() {
		return RE_LOGIN_CODES.contains(retCode);
	}
}
