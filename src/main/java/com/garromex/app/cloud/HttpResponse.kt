package com.garromex.app.cloud

import org.json.JSONObject

/** A minimal HTTP response. */
class HttpResponse(val code: Int, val headers: Map<String, String>, val body: ByteArray) {
    /**
     * Only 2xx counts as success, so redirects and 1xx codes also read as not ok.
     */
    val ok get() = code in 200..299

    /** The body bytes decoded as a string. */
    val text: String get() = body.decodeToString()

    /**
     * A body that is not a JSON object yields an empty object instead of throwing.
     */
    fun json(): JSONObject = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()

    /** Read a response header case-insensitively. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
