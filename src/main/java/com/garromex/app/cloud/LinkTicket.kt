package com.garromex.app.cloud

/** A link code with its secret, URL and expiry time. */
data class LinkTicket(val code: String, val secret: String, val url: String, val expiresAt: Long)
