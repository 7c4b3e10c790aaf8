/*
 * Reply carrying the scene code and logo together with a list of Timer objects; the timers list is
 * returned itself, not copied.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Timer;
import java.util.ArrayList;

public class SceneAddResponse extends BaseResponse {

	private String sceneCode;
	private String sceneLogo;
	private ArrayList<Timer> timers;

	public String getSceneCode() {
		return sceneCode;
	}

	public String getSceneLogo() {
		return sceneLogo;
	}

	public ArrayList<Timer> getTimers() {
		return timers;
	}
}
