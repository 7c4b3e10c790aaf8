/*
 * Reply holding a list of StaffCase entries, returned without copying.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.StaffCase;
import java.util.List;

public class CasesResponse extends BaseResponse {

	private List<StaffCase> cases;

	public List<StaffCase> getCases() {
		return cases;
	}
}
