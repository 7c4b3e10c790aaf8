/*
 * Reply pairing one Scene with its Timer list; toScene and getTimers return both objects as held,
 * without copying.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import java.util.ArrayList;

public class SceneDetailResponse extends BaseResponse {

	private Scene scene;
	private ArrayList<Timer> timers;

	public Scene toScene() {
		return scene;
	}

	public ArrayList<Timer> getTimers() {
		return timers;
	}
}
