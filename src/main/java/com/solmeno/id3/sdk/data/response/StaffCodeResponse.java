/*
 * Reply wrapping one StaffCode, which this SDK passes through without reading.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.StaffCode;

public class StaffCodeResponse extends BaseResponse {

	private StaffCode staffCode;

	public StaffCode toStaffCode() {
		return staffCode;
	}
}
