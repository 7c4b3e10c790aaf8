package com.solmeno.id3.sdk.data.response;

import java.util.List;

public class GetAuthorizedResponse extends BaseResponse {

	private List<DestAccount> destAccounts;

	public List<DestAccount> getDestAccounts() {
		return destAccounts;
	}

	/**
	 * An account the resource is shared with.
	 */
	public static class DestAccount {
		public String loginName;
	}
}
