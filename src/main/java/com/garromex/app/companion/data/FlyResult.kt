/*
 * Enumerates the outcomes a fly attempt can report to its caller.
 */
package com.garromex.app.companion.data

/** Fly's outcomes. */
enum class FlyResult {
    OK,
    NOT_NOW,
    NO_BADGE,
    IN_BATTLE,
    CANT_FLY_HERE,
    PARTNER,
    NO_FLYER,
    NO_ROUTE,
    FAILED,
}
