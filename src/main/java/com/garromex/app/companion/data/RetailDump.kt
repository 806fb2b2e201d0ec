package com.garromex.app.companion.data

/**
 * @property ranges Byte ranges that are zeroed before the dump is compared
 *   with [sha1].
 * @property retailSha1 SHA-1 of the retail ROM reported when this dump matches.
 */
internal class RetailDump(
    val code: String,
    val rev: Int,
    val end: Int,
    val ranges: List<IntRange>,
    val sha1: String,
    val retailSha1: String,
)
