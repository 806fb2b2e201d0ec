package com.garromex.app.companion

/** Highest DS render scale. */
const val DS_RESOLUTION_MAX = 8

/** Highest 3DS render scale. */
const val N3DS_RESOLUTION_MAX = 5

/** Default 3DS render scale on a weak device, and on any other. */
const val N3DS_RESOLUTION_WEAK_DEFAULT = 1
/**
 * Both defaults must stay at or below N3DS_RESOLUTION_MAX, which is 5.
 */
const val N3DS_RESOLUTION_DEFAULT = 3

/** Pick the device-tiered default for the 3DS render scale. */
fun n3dsResolutionDefault(weak: Boolean = DsCore.deviceWeak): Int =
    if (weak) N3DS_RESOLUTION_WEAK_DEFAULT else N3DS_RESOLUTION_DEFAULT
