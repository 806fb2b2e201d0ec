package com.garromex.app.cloud

/** One HTTP request for [HttpTransport]: method, URL, headers and an optional body. */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
