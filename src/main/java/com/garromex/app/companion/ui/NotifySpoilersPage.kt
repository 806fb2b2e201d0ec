/*
 * Reports the current page name, which may be null, to Spoilers.pageOpened.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.Spoilers

internal suspend fun notifySpoilersPage(current: String?) {
    Spoilers.pageOpened(current)
}
