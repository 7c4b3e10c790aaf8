/*
 * Reply wrapping one Area, which toArea returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Area;

public class AreaResponse extends BaseResponse {

	private Area area;

	public Area toArea() {
		return area;
	}
}
