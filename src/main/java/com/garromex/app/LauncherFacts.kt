/*
 * Immutable launcher values: label, last-played text, save and sign-in flags, platform.
 */
package com.garromex.app

class LauncherFacts(
    val label: String,
    val lastPlayed: String?,
    val hasSave: Boolean,
    val signedIn: Boolean,
    val platform: String? = null,
)
