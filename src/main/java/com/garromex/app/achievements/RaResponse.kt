package com.garromex.app.achievements

/**
 * A finished call: the status and the raw body.
 */
data class RaResponse(val status: Int, val body: ByteArray?)
