/*
 * Republishes the blocked-entry badge colours from LibraryBadgeColors as top-level values,
 * alongside a square icon aspect constant.
 */
package com.garromex.app

import com.garromex.app.companion.ui.LibraryBadgeColors

// Native calls live in LinkCore.

private const val ICON_ASPECT = 1f

/** Badge colours for library entries that are blocked. */
val BLOCKED_BADGE = LibraryBadgeColors.blocked
val BLOCKED_BADGE_SHADOW = LibraryBadgeColors.blockedShadow
