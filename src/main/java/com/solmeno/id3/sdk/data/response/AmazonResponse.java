/*
 * Wraps one Amazon object from a reply, and toAmazon returns it unconverted.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Amazon;

public class AmazonResponse extends BaseResponse {

	private Amazon amazon;

	public Amazon toAmazon() {
		return amazon;
	}
}
