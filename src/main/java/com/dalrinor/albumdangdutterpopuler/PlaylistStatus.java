/*
 * The constants fall into load, expand and save phases, each with a running value and its
 * outcomes. Renaming one breaks names already stored.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * What a playlist manager is doing or last did. The managers store it by name() in their
 * preferences and broadcast it with their errors.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
