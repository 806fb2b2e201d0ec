package com.garromex.app.cloud

/** The persisted sign-in: who we are, the device we are, and a credential. */
data class CloudSession(
    val uid: String,
    val did: String,
    val email: String?,
    val idToken: String,
    val refreshToken: String,
    val expiresAt: Long,
)
