package com.garromex.app.companion

/**
 * The badge summary the icon view draws: its id, title and icon URL.
 * `null` means that particular badge is absent.
 */
data class ChallengeIndicator(
    val id: Int,
    val title: String,
    val badgeUrl: String?,
)
