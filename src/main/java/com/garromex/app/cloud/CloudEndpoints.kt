package com.garromex.app.cloud

/**
 * Every endpoint the cloud layer talks to, with the public service URLs as
 * defaults so the rest of the app never hardcodes a URL. [configured] tells
 * whether the project config has been supplied.
 */
class CloudEndpoints(
    val apiKey: String,
    val project: String,
    val bucket: String,
    val webClientId: String = "",
    val identity: String = "https://identitytoolkit.googleapis.com/v1",
    // Identity Platform's v2 REST base.
    val identityV2: String = "https://identitytoolkit.googleapis.com/v2",
    val token: String = "https://securetoken.googleapis.com/v1",
    val firestore: String = "https://firestore.googleapis.com/v1",
    val storage: String = "https://firebasestorage.googleapis.com/v0",
    val functions: String = "https://us-central1-$project.cloudfunctions.net"
) {
    /**
     * This is the Firestore REST document root; "(default)" is the default database id. It is
     * built on each read from [firestore] and [project], so both must be set for paths to be
     * valid.
     */
    val documents: String get() = "$firestore/projects/$project/databases/(default)/documents"

    /** True once api key, project and bucket are all set. */
    val configured: Boolean get() = apiKey.isNotEmpty() && project.isNotEmpty() && bucket.isNotEmpty()
}
