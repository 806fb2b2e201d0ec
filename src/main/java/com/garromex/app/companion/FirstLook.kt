package com.garromex.app.companion

import com.garromex.app.Prefs

/** The first-launch look choice. */
internal object FirstLook {
  /**
   * Applies the first-launch look once, while the modern look is flagged on. A fresh install
   * switches to the modern font and view, keeping its old font as the retro one, and is not
   * offered customising; an existing install is offered it.
   */
  fun settle(prefs: Prefs, freshInstall: Boolean) {
    // When the flag is off, nothing is marked settled, so the choice still applies once the flag
    // turns on.
    if (!FlaggedFeatures.modernLook || prefs.lookSettled) return
    if (freshInstall) {
      // The old font must be copied before it is overwritten.
      prefs.appFontRetro = prefs.appFont
      prefs.appFont = FONT_MODERN
      prefs.appView = VIEW_MODERN
      prefs.customizeAsk = ASK_DONE
    } else {
      prefs.customizeAsk = ASK_DUE
    }
    prefs.appViewAsked = true
    // Setting this makes later calls return early.
    prefs.lookSettled = true
  }

  /** Whether the customise offer is still open. */
  fun askDue(prefs: Prefs): Boolean = FlaggedFeatures.modernLook && prefs.customizeAsk != ASK_DONE

  const val ASK_DUE = 0 // customise offer still owed
  const val ASK_LATER = 1 // snoozed
  const val ASK_DONE = 2 // settled (answered, or skipped on a fresh install)
  const val FONT_MODERN = 5
  const val VIEW_MODERN = 1
}
