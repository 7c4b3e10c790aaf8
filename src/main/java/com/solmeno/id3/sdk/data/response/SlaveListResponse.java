/*
 * Reply holding a Device list of slaves, returned itself rather than copied.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Device;
import java.util.ArrayList;

public class SlaveListResponse extends BaseResponse {

	private ArrayList<Device> slaves;

	public ArrayList<Device> getSlaves() {
		return slaves;
	}
}
