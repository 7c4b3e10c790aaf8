/*
 * Reply holding a list of DataModel objects; the getter returns the list itself, uncopied.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.DataModel;
import java.util.ArrayList;

public class DataModelListResponse extends BaseResponse {

	private ArrayList<DataModel> models;

	public ArrayList<DataModel> getModels() {
		return models;
	}
}
