package com.garromex.app.achievements

import java.net.HttpURLConnection
import java.net.URL

// Blocking download of a badge image. Null on a non-200 response or any failure.
fun downloadBadge(url: String): ByteArray? = runCatching {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
    }
    try {
        if (conn.responseCode != 200) return null
        conn.inputStream.use { it.readBytes() }
    } finally {
        // This runs on the early null return too, because runCatching is inline and that return
        // leaves the function.
        conn.disconnect()
    }
}.getOrNull()
