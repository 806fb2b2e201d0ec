package com.garromex.app.cloud

/** A failed cloud call with its [reason] and, if any, the server's own
 *  message in [said]. */
class CloudException(
    val reason: Reason,
    message: String = reason.name,
    cause: Throwable? = null,
    val said: String? = null
) : Exception(message, cause) {
    /**
     * When no message is given, the reason's name becomes the exception message.
     */
    enum class Reason {
        OFFLINE, SIGNED_OUT, NOT_INVITED, PAUSED, REVOKED, LIMIT, FULL, PLAN_ENDED, REFUSED
    }
}
