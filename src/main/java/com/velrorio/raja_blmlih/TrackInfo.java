package com.velrorio.raja_blmlih;

/**
 * Tags read from a file or asset. A missing tag is an empty string; a null TrackInfo means no tags.
 */
public class TrackInfo {
    public String artist, album, year;
}
