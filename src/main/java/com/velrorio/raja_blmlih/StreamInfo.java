package com.velrorio.raja_blmlih;

/**
 * The status of a live stream's server (its SHOUTcast-style status page), shown in the track-info
 * dialog. empty() is a shared sentinel compared by reference; it and null both mean no stream data.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    /** 0 = offline, anything else = online. */
    public int status;
    public int currentListeners, uniqueListeners;
    public int peakListeners, maxListeners, bitrate;

    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
