/*
 * Tracks one file import through three stages: an outstanding picker request, bytes waiting for
 * confirmation in pending, and the confirmed import in importing. Each stage object is compared by
 * identity, so calls that carry an older request or candidate are ignored. After close(), begin
 * and confirm always return null.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SaveImportFlow<T>(private val maxBytes: Int) {
    enum class Failure { UNREADABLE, TOO_LARGE }

    class Request<T>(val target: T)
    class Pending<T>(val target: T, val bytes: ByteArray, val fileName: String)
    data class Problem(val fileName: String, val failure: Failure)

    var pending: Pending<T>? by mutableStateOf(null)
        private set

    var importing: Pending<T>? by mutableStateOf(null)
        private set

    /**
     * This is refused while closed or while an import runs. A new request replaces any earlier
     * one, and that earlier one's ready call is then ignored.
     */
    fun begin(target: T): Request<T>? = if (active && importing == null) {
        pending = null
        Request<T>(target).also { request = it }
    } else {
        null
    }

    fun ready(pick: Request<T>, bytes: ByteArray?, fileName: String): Problem? {
        // This also returns null, so a stale or closed pick reports no problem and sets nothing.
        if (!active || request !== pick) return null
        request = null
        val failure = when {
            bytes == null || bytes.isEmpty() -> Failure.UNREADABLE
            // With maxBytes of 1024, a 1025-byte file is TOO_LARGE and a 1024-byte one is kept.
            bytes.size > maxBytes -> Failure.TOO_LARGE
            else -> null
        }
        if (failure != null) return Problem(fileName, failure)
        val target = pick.target
        pending = Pending(target, checkNotNull(bytes), fileName)
        return null
    }

    fun cancel(pick: Request<T>) {
        if (request === pick) request = null
    }

    fun dismiss(candidate: Pending<T>) {
        if (pending === candidate) pending = null
    }

    fun confirm(candidate: Pending<T>): Pending<T>? =
        if (active && pending === candidate && importing == null) {
            pending = null
            candidate.also { importing = it }
        } else {
            null
        }

    fun finished(candidate: Pending<T>): Boolean =
        if (importing !== candidate) {
            false
        } else {
            importing = null
            active
        }

    fun close() {
        active = false
        request = null
        pending = null
        importing = null
    }

    private var request: Request<T>? = null
    private var active = true
}
