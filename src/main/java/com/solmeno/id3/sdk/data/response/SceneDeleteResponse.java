/*
 * Reply carrying one sceneCode string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class SceneDeleteResponse extends BaseResponse {

	private String sceneCode;

	public String getSceneCode() {
		return sceneCode;
	}
}
