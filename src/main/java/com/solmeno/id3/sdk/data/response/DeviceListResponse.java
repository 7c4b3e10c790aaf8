/*
 * Reply holding a Device list; the getter returns that list itself, not a copy.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Device;
import java.util.ArrayList;

public class DeviceListResponse extends BaseResponse {

	private ArrayList<Device> devices;

	public ArrayList<Device> getDevices() {
		return devices;
	}
}
