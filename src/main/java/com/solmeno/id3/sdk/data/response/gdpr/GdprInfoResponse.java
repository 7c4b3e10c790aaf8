/*
 * Server reply with no fields of its own beyond those of BaseResponse.
 */
package com.solmeno.id3.sdk.data.response.gdpr;

import com.solmeno.id3.sdk.data.response.BaseResponse;

public class GdprInfoResponse extends BaseResponse {
}
