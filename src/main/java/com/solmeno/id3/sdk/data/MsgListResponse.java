/*
 * Reply holding the user's push messages as a MsgData list; getMsgData returns that list itself,
 * so edits reach this reply.
 */
package com.solmeno.id3.sdk.data;

import com.solmeno.id3.sdk.data.response.BaseResponse;

import java.util.ArrayList;

/**
 * Reply of the user message list request.
 */
public class MsgListResponse extends BaseResponse {
    private static final long serialVersionUID = 3021949577641306287L;

    private ArrayList<MsgData> msgData;

    public ArrayList<MsgData> getMsgData() {
        return msgData;
    }
}
