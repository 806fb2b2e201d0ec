package com.garromex.app

/** The account credentials stored on the device, or null when the feature is off
 * or no one is signed in. */
val Prefs.screenScraperAccount: ScreenScraperClient.Account?
    get() {
        if (!ScreenScraperClient.enabled) return null
        // Both stored fields must be present; a missing user or password yields no account.
        return ScreenScraperClient.Account(screenScraperUser ?: return null, screenScraperPassword ?: return null)
    }

/**
 * Passing null clears both stored fields.
 */
fun Prefs.setScreenScraperAccount(account: ScreenScraperClient.Account?) {
    screenScraperUser = account?.user
    screenScraperPassword = account?.password
}
