/*
 * Reply wrapping one Device, which toDevice returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Device;

public class DeviceDetailResponse extends BaseResponse {

	private Device device;

	public Device toDevice() {
		return device;
	}
}
