/*
 * Reply carrying only the scene logo string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class SceneUpdateResponse extends BaseResponse {

	private String sceneLogo;

	public String getSceneLogo() {
		return sceneLogo;
	}
}
