/*
 * Single-constant enum with no fields or behaviour.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * How the audio is played. Only streaming through AudioService exists.
 */
public enum PlayerType {
    STREAM
}
