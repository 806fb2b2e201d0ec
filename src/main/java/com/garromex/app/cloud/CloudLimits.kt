package com.garromex.app.cloud

/**
 * The hard numbers of the cloud contract: decoder defences, upload send
 * limits, and deployed defaults.
 */
object CloudLimits {
    /** Compressed-NDS-save ceiling. */
    const val MAX_SAVE_NDS = 2 * 1024 * 1024
    /** Settings-object decoder defence. */
    const val MAX_SETTINGS = 900_000
    /** Game-rule object decoder defence. */
    const val MAX_RULES = 2 * 1024 * 1024
    /** Art decoder defence: 2 MB. */
    const val MAX_ART = 2 * 1024 * 1024
    /** Cover ceiling client-side. */
    const val MAX_COVER = 1024 * 1024
    const val MAX_COVER_SIDE = 2048
    /** Ceiling for saves of any platform other than NDS. */
    const val MAX_SAVE_OTHER = 256 * 1024
    /** Pre-flight send ceiling for a save of the given platform. */
    fun maxSave(platform: String): Int = if (platform == "nds") MAX_SAVE_NDS else 256 * 1024
    // Deployed default devices-per-account.
    const val DEFAULT_MAX_DEVICES = 5
    // Deployed default cloud storage, bytes.
    const val DEFAULT_MAX_BYTES = 1024L * 1024 * 1024
    // Deployed default number of saves.
    const val DEFAULT_MAX_SAVES = 300

    // Deployed default history depth, and the per-game cap.
    const val KEEP_DEFAULT = 10
    /**
     * The offered history depths; the default 10 is among them.
     */
    val KEEP_CHOICES = listOf(3, 5, 10, 20)
    /**
     * Hard per-game ceiling, above the largest offered choice of 20.
     */
    const val MAX_KEEP = 50

    /** Conflict retention, in days. */
    const val CONFLICT_DAYS = 30
    /** Lease beat every 2 min, an unbeat lease goes stale after 6, and a
     *  playing device's own draft uploads every 10. */
    const val LEASE_BEAT_MS = 120_000L
    /**
     * 360_000 ms is three missed beats of 120_000 ms.
     */
    const val LEASE_STALE_MS = 360_000L
    /**
     * 600_000 ms = 10 minutes.
     */
    const val PLAYING_UPLOAD_MS = 600_000L
    /** Launch check interval: 4 s. */
    const val LAUNCH_CHECK_MS = 4_000L
}
