package com.garromex.app.companion.data

/**
 * Where the Mailbox data lands for one loaded save + game version.
 */
data class MailboxLayout(
    /** Address of the pointer to SaveBlock1. */
    val saveBlock1Ptr: Long,
    /** Whether SaveBlock1 sits at a static location. */
    val staticSaveBlock: Boolean,
    /** Offset of the mail data. */
    val mailOff: Int,
)
