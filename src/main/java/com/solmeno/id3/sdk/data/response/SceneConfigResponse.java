/*
 * Reply with no fields of its own, so only BaseResponse's status counts.
 */
package com.solmeno.id3.sdk.data.response;

public class SceneConfigResponse extends BaseResponse {
}
