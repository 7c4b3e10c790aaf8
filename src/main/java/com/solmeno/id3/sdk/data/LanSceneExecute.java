package com.solmeno.id3.sdk.data;

/**
 * "SCENE_REQ": runs a scene on the LAN.
 */
public class LanSceneExecute extends LanData {
    public long sn;
    public String sceneCode;
}
