package com.garromex.app.diag

import kotlin.io.encoding.Base64

/** What a bug report says about the app, device and game it came from. */
data class BugReportMeta(
    val app: String,
    val build: Int,
    val platform: String,
    val device: String,
    val os: String,
    val game: String,
    val kind: BugKind,
    val core: String,
) {
    /** The metadata as a JSON object, keys in a fixed order, free text clipped. */
    fun json(): String = Json.obj(
        "v" to 1,
        "app" to clip(app),
        "build" to build,
        "platform" to platform,
        "device" to clip(device),
        "os" to clip(os),
        "game" to clip(game),
        "kind" to kind.id,
        "core" to clip(core),
    )

    /** [json] in URL-safe Base64, without padding. */
    fun header(): String =
        Base64.UrlSafe.encode(json().encodeToByteArray()).trimEnd('=')

    /** Drops control characters, trims, and cuts to 80 characters. */
    private fun clip(s: String): String =
        s.filter { it >= ' ' }.trim().take(80)
}
