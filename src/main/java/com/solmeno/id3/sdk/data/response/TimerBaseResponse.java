/*
 * Server reply carrying a timer code beside the BaseResponse fields; read-only here.
 */
package com.solmeno.id3.sdk.data.response;

public class TimerBaseResponse extends BaseResponse {

	private String timerCode;

	public String getTimerCode() {
		return timerCode;
	}
}
