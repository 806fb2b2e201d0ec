package com.garromex.app.cloud

/** One save to upload, with its hash and summary. */
class SaveUpload(
    val bytes: ByteArray,
    val sha1: String,
    val platform: String,
    val title: String,
    val summary: SaveSummary?,
    val kind: VersionKind = VersionKind.SAVE,
)
