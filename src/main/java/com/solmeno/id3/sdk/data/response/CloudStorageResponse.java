/*
 * Reply holding a device custom-info map whose keys keep insertion order; unlike most replies it
 * has a setter, so callers can replace the map.
 */
package com.solmeno.id3.sdk.data.response;

import java.util.LinkedHashMap;

public class CloudStorageResponse extends BaseResponse {

	private LinkedHashMap<String, Object> deviceCustomInfoMap;

	public LinkedHashMap<String, Object> getDeviceCustomInfoMap() {
		return deviceCustomInfoMap;
	}

	public void setDeviceCustomInfoMap(LinkedHashMap<String, Object> deviceCustomInfoMap) {
		this.deviceCustomInfoMap = deviceCustomInfoMap;
	}
}
