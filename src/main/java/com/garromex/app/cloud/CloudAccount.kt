package com.garromex.app.cloud

/**
 * What the signed-in account can do, as the cloud reported it, so the
 * screens can hint before the server refuses.
 */
data class CloudAccount(
    val plan: String = "basic",
    val maxBytes: Long = 1073741824L,
    val maxSaves: Int = 300,
    val maxDevices: Int = 5,
    val usedBytes: Long = 0,
    val saveCount: Int = 0,
    val gameCount: Int = 0,
    /** When the plan runs out, or null when no end is reported. */
    val until: Long? = null,
    val expired: Boolean = false,
) {
    /** Enough space for one more slot weighing [bytes]. */
    fun hasRoom(bytes: Long): Boolean = usedBytes + bytes <= maxBytes

    /** Whether one more game fits under the save limit. */
    val roomForAGame: Boolean get() = gameCount < maxSaves
}
