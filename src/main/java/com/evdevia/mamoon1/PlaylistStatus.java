/*
 * Names each step and outcome of a playlist's loading, expanding and saving, plus UNKNOWN, which
 * belongs to no step.
 */
package com.evdevia.mamoon1;

/**
 * The steps and outcomes of a playlist manager's work. Stored by name, so the names must stay.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
