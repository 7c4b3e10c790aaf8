/*
 * Reply wrapping one Staff, which toStaff returns as is.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Staff;

public class StaffResponse extends BaseResponse {

	private Staff staff;

	public Staff toStaff() {
		return staff;
	}
}
