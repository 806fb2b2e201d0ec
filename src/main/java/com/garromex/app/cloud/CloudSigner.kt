/*
 * Reads this app's signing certificates and reports their SHA-256 and SHA-1 hex fingerprints along
 * with the package name, caching the result after the first lookup, even when it is null.
 */
package com.garromex.app.cloud

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * This installation's signing identity, read from PackageManager.
 */
object CloudSigner {

    @Volatile private var cached: CloudOrigin.Signer? = null
    @Volatile private var read = false

    fun of(context: Context): CloudOrigin.Signer? {
        if (read) return cached
        // cached is written before read, so any thread that sees read as true also sees the stored
        // value.
        cached = runCatching { load(context) }.getOrNull()
        read = true // a failed lookup is not retried every call
        return cached
    }

    private fun load(context: Context): CloudOrigin.Signer? {
        val pm = context.packageManager
        val pkg = context.packageName
        val blobs: List<ByteArray> = if (Build.VERSION.SDK_INT >= 28) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo ?: return null
            // With several signers, all current ones are used; otherwise only the newest
            // certificate from the rotation history.
            val current = if (info.hasMultipleSigners()) info.apkContentsSigners
            else info.signingCertificateHistory?.takeLast(1)?.toTypedArray()
            current?.map { it.toByteArray() } ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                .signatures?.map { it.toByteArray() } ?: emptyList()
        }
        // No certificates yields null, which of then caches.
        if (blobs.isEmpty()) return null
        return CloudOrigin.Signer(
            pkg,
            blobs.map { digestHex("SHA-256", it) },
            blobs.map { digestHex("SHA-1", it) },
        )
    }

    /**
     * Each byte becomes two uppercase hex digits, so 0x0A gives 0A.
     */
    private fun digestHex(algorithm: String, bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") {
            "%02X".format(it)
        }
}
