/*
 * Sends one HttpRequest per call over a fresh HttpURLConnection and turns the reply into an
 * HttpResponse. The constructor's headers are set before the request's own, so the request's win
 * by name. Redirects are not followed, so 3xx replies come back as they are, and the finally block
 * disconnects the connection.
 */
package com.garromex.app.cloud

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/** HTTP transport over `HttpURLConnection`. */
class UrlTransport(
    private val connectMs: Int = 8_000,
    private val readMs: Int = 15_000,
    /** Sent on every request; a header of the same name in the request
     *  replaces it. */
    private val always: Map<String, String> = emptyMap(),
) : HttpTransport {

    @Throws(IOException::class)
    override fun send(request: HttpRequest, download: OutputStream?): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectMs
            connection.readTimeout = readMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            for ((k, v) in always) connection.setRequestProperty(k, v)
            for ((k, v) in request.headers) connection.setRequestProperty(k, v)

            request.body?.let { body ->
                connection.doOutput = true
                // Fixed-length mode sends a Content-Length of body.size and streams the body
                // rather than buffering it.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }

            // Reading responseCode sends the request, so every request property must already be
            // set by this point.
            val status = connection.responseCode
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { (_, v) -> v.joinToString(",") }
            val ok = status in 200..299
            // For an error reply errorStream can be null, and the safe calls below then yield an
            // empty body.
            val stream = if (ok) connection.inputStream else connection.errorStream
            // A successful download is streamed into `download` and not
            // buffered; the returned body is then empty.
            val body = if (download != null && ok) {
                stream?.use { it.copyTo(download, 64 * 1024) }
                ByteArray(0)
            } else stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpResponse(status, headers, body)
        } finally {
            connection.disconnect()
        }
    }
}
