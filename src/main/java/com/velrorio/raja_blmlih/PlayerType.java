package com.velrorio.raja_blmlih;

/**
 * How a screen's tracks are played; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
