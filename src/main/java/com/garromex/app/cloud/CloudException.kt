/*
 * Defines the single exception type the cloud layer throws, tagged with a fixed Reason and
 * optionally the server's own text, and maps each Reason to a translated user message through tr.
 * When no message is passed, it defaults to the reason's name, for example "OFFLINE".
 */
package com.garromex.app.cloud

import com.garromex.app.companion.i18n.tr

/** A failed cloud call with its [reason] and, if any, the server's own
 *  message in [said]. */
class CloudException(
    val reason: Reason,
    message: String = reason.name,
    cause: Throwable? = null,
    val said: String? = null
) : Exception(message, cause) {
    /**
     * reasonText's when has no else branch, so a value added here will not compile until it also
     * gets a message there.
     */
    enum class Reason {
        OFFLINE, SIGNED_OUT, NOT_INVITED, PAUSED, REVOKED, LIMIT, FULL, PLAN_ENDED, REFUSED
    }
}

/** The message shown for a cloud failure's [r]eason. */
fun reasonText(r: CloudException.Reason): String = when (r) {
    CloudException.Reason.OFFLINE -> tr("Can't reach the cloud right now. Your games play from this device and sync later.")
    CloudException.Reason.SIGNED_OUT -> tr("Signed out. Sign in again to sync.")
    CloudException.Reason.REVOKED -> tr("This device was removed from your cloud. Its saves are untouched.")
    // LIMIT and REFUSED read nearly alike; only LIMIT suggests retrying.
    CloudException.Reason.LIMIT -> tr("The cloud said no to that (a limit). Try again in a moment.")
    CloudException.Reason.NOT_INVITED -> tr("Cloud sync is invite only while it's tested, and this account isn't on the list.")
    CloudException.Reason.PAUSED -> tr("Cloud sync is paused for now. Your saves on this device are fine.")
    CloudException.Reason.FULL -> tr("Your cloud space is full. Delete older saves to make room.")
    CloudException.Reason.PLAN_ENDED -> tr("Your free time in the cloud ended. Your saves stay there to download; new ones wait here.")
    CloudException.Reason.REFUSED -> tr("The cloud said no to that.")
}
