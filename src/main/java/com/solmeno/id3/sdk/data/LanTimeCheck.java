package com.solmeno.id3.sdk.data;

/**
 * "CHECK_TIME": sets the device clock; time is "yyyy-MM-dd HH:mm:ss" local time.
 */
public class LanTimeCheck extends LanData {
    public long sn;
    public String time;
}
