/*
 * Reply holding a list of Key objects, each with six key codes.
 */
package com.solmeno.id3.sdk.data.response;

import com.solmeno.id3.sdk.data.Key;
import java.util.List;

public class KeyResponse extends BaseResponse {

	private List<Key> keyList;

	public List<Key> getKeyList() {
		return keyList;
	}
}
