/*
 * Phases of loading, expanding and saving a playlist, each with error and cancelled outcomes, plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * Status of a playlist manager. It is persisted and broadcast by name and read back with valueOf,
 * so the constant names must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
