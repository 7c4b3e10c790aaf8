/*
 * Server reply with a list of timers; getTimers hands out the held list itself.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Timer;
import java.util.ArrayList;

public class TimerListResponse extends BaseResponse {

	private ArrayList<Timer> timers;

	public ArrayList<Timer> getTimers() {
		return timers;
	}
}
