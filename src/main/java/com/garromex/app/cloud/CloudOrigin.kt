package com.garromex.app.cloud

/**
 * Decides which calling apps may attest themselves via the
 * `X-Android-Package` / `X-Android-Cert` headers.
 *
 * Only an official package whose signing certs are all in [OFFICIAL_CERTS]
 * sends the headers; anything else sends none.
 */
object CloudOrigin {

    /** Package names recognized as official. */
    val OFFICIAL_PACKAGES = setOf("com.garromex.app", "com.garromex.app.dev")

    /** SHA-256 signing-cert fingerprints, uppercase colonless hex. */
    val OFFICIAL_CERTS = setOf(
        "6A37679EAF61E505840DA9B6D74895D28831DED17FE0D5A782B4A6A26EB556FD",
        "B86109D8A2CFA5A1A21B44B458D3296778D051D8DA603FF4F2D8634282F8FBB0",
    )

    /**
     * Fingerprints may arrive with colons or lowercase; both are normalised before comparison.
     */
    class Signer(val packageName: String, val sha256: List<String>, val sha1: List<String>)

    /** True only for an official package whose every SHA-256 cert is pinned — may transmit the two headers. */
    fun allowed(signer: Signer?): Boolean =
        signer != null && signer.packageName in OFFICIAL_PACKAGES &&
            signer.sha256.isNotEmpty() &&
            signer.sha256.all { it.uppercase().replace(":", "") in OFFICIAL_CERTS }

    /** `X-Android-Package` / `X-Android-Cert` (first SHA-1 cert) for an allowed origin, else nothing. */
    fun headers(signer: Signer?): Map<String, String> =
        if (allowed(signer) && signer!!.sha1.isNotEmpty()) {
            // allowed() has already proved signer non-null. The cert header carries a SHA-1 while
            // the allowance is checked on SHA-256.
            mapOf(
                "X-Android-Package" to signer.packageName,
                "X-Android-Cert" to signer.sha1.first().uppercase().replace(":", ""),
            )
        } else {
            // Also reached by an allowed signer with no SHA-1 cert.
            emptyMap()
        }
}
