/*
 * Reply wrapping one DataModel, which getDataModel returns unchanged.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.DataModel;

public class DataModelResponse extends BaseResponse {

	private DataModel dataModel;

	public DataModel getDataModel() {
		return dataModel;
	}
}
