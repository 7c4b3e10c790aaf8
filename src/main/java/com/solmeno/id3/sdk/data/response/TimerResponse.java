/*
 * Server reply wrapping one Timer, which toTimer returns as held.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Timer;

public class TimerResponse extends BaseResponse {

	private Timer timer;

	public Timer toTimer() {
		return timer;
	}
}
