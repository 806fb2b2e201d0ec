package com.garromex.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

private val docsClient by lazy {
    HttpClient {
        install(HttpTimeout) {
            connectTimeoutMillis = 8000L
        }
    }
}

internal fun fetchDocs(url: String, headers: Map<String, String>, socketTimeout: Long): DocsCache.Reply =
    fetchDocs(docsClient, url, headers, socketTimeout)

/** Blocking GET. Any status other than 200 yields an empty body; failures surface as [DocsCache.Offline]. */
fun fetchDocs(
    client: HttpClient,
    url: String,
    headers: Map<String, String>,
    socketTimeout: Long,
): DocsCache.Reply = runBlocking {
    try {
        val response = client.get(url) {
            for ((key, value) in headers) {
                header(key, value)
            }
            timeout {
                socketTimeoutMillis = socketTimeout
                // The overall limit is the socket timeout plus 8000 ms, the same as the connect
                // timeout. For example, 20000 gives 28000.
                requestTimeoutMillis = socketTimeout + 8000
            }
        }
        val status = response.status.value
        // Only a 200 reads the body. The status is still returned, so callers can tell an empty
        // body from a non-200.
        val bytes = if (response.status.value != 200) ByteArray(0) else response.body<ByteArray>()
        DocsCache.Reply(status, bytes, response.headers["ETag"])
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw DocsCache.Offline(e)
    }
}
