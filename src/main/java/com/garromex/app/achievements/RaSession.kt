package com.garromex.app.achievements

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.time.Duration.Companion.seconds

private val raHttp: HttpClient by lazy {
    // Non-2xx statuses return normally instead of throwing, so callers read the status code
    // themselves.
    HttpClient { expectSuccess = false
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 30_000
    } }
}

/** Sends a GET, or a POST of [post] when it is set (form-encoded unless [type] names
* another content type), and returns the status with the raw response bytes. */
internal suspend fun requestAchievements(
    agent: String,
    url: String,
    post: String?,
    type: String?,
): RaResponse {
    val response = raHttp.prepareRequest {
        url(url)
        header(HttpHeaders.UserAgent, agent)
        if (post != null) {
            method = HttpMethod.Post
            header(
                HttpHeaders.ContentType,
                type ?: "application/x-www-form-urlencoded",
            )
            setBody(post.encodeToByteArray())
        }
    }.execute()
    return RaResponse(response.status.value, response.body<ByteArray>())
}

internal val PROXY_RECHECK = 30.seconds

/** "570 / 1,800" or "32%" to a fraction; null for anything this doesn't understand. */
fun progressFraction(text: String?): Double? {
    // Thousands commas and spaces are stripped first, so "570 / 1,800" becomes "570/1800"; null or
    // blank text gives null.
    val t = text?.replace(",", "")?.replace(" ", "")?.takeIf { it.isNotEmpty() } ?: return null
    // Nothing is clamped: "32%" gives 0.32, and "150%" gives 1.5.
    if (t.endsWith("%")) return t.dropLast(1).toDoubleOrNull()?.div(100.0)
    val parts = t.split('/')
    if (parts.size != 2) return null
    val num = parts[0].toDoubleOrNull() ?: return null
    // A zero or negative denominator gives null rather than an infinite or negative fraction.
    val den = parts[1].toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
    // For example, 570/1800 is about 0.317.
    return num / den
}

/** True while any of these states is active, which keeps achievement work idle. */
fun achievementsIdle(
    cheats: Boolean,
    shinyOdds: Boolean,
    coopBattle: Boolean,
    wildPin: Boolean,
) = cheats || shinyOdds || coopBattle || wildPin
