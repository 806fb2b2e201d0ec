/*
 * Declares fingerprint fields, with lz and smol false unless overridden.
 */
package com.garromex.app.companion.data

interface LookFingerprint {
    val pre: Int
    val headOff: Int
    val head: Long
    val size: Int
    val crc: Long

    val lz get() = false

    val smol get() = false
}
