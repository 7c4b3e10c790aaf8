/*
 * Reply carrying only the device logo string beside the status fields.
 */
package com.solmeno.id3.sdk.data.response;

public class DeviceUpdateResponse extends BaseResponse {

	private String deviceLogo;

	public String getDeviceLogo() {
		return deviceLogo;
	}
}
