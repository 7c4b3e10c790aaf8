/*
 * Reply holding an Area list; the getter returns that list itself, uncopied.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Area;
import java.util.ArrayList;

public class AreaListResponse extends BaseResponse {

	private ArrayList<Area> areas;

	public ArrayList<Area> getAreas() {
		return areas;
	}
}
