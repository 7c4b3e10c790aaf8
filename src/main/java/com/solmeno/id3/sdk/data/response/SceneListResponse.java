/*
 * Reply holding a Scene list; the getter returns that list itself, not a copy.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Scene;
import java.util.ArrayList;

public class SceneListResponse extends BaseResponse {

	private ArrayList<Scene> scenes;

	public ArrayList<Scene> getScenes() {
		return scenes;
	}
}
