package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.companion.FirstLook
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.SupportAsk
import com.garromex.app.companion.WhatsNew
import com.garromex.app.companion.ui.theme.ThemeClock
import com.garromex.app.companion.ui.theme.ThemeSpec
import com.garromex.app.companion.ui.theme.loadTheme
import com.garromex.app.companion.ui.theme.seasonalThemeToAnnounce

/** Which onboarding card should show, and when. */
class LibraryIntroState(private val prefs: Prefs) {
    /** First Look prompt, when [FirstLook] says it's due. */
    var customizeIntro by mutableStateOf(false)

    /** App-view intro; only when the First Look prompt isn't showing. */
    var appViewIntro by mutableStateOf(false)

    /** "What's new" notes after an update. */
    var whatsNew by mutableStateOf<WhatsNew.Notes?>(null)

    /** Support prompt; only checked while no What's New card is up. */
    var supportAsk by mutableStateOf(false)

    /** Seasonal theme to announce, checked while none is pending. */
    var seasonalTheme by mutableStateOf<ThemeSpec?>(null)

    /** Expand-the-game-view intro, unless already seen or the view is already wide. */
    var expandIntro by mutableStateOf(false)

    /** Battle style intro, until it has been asked. */
    var battleStyleIntro by mutableStateOf(false)

    /** Works out which cards are due at startup. */
    fun checkStartup(appVersion: String, updated: Boolean) {
        expandIntro = !prefs.expandIntroSeen && prefs.gameAspect != GameAspect.WIDE
        battleStyleIntro = !prefs.battleStyleAsked
        customizeIntro = FirstLook.askDue(prefs)
        // Must run after customizeIntro is set, because the app-view intro waits while the First
        // Look prompt is due.
        appViewIntro = !customizeIntro && !prefs.appViewAsked
        val notes = WhatsNew.due(appVersion, prefs.whatsNewSeen, updated)
        // A null result leaves any pending notes in place rather than clearing them.
        if (notes != null) {
            whatsNew = notes
        }
        // A fresh install never sees notes, but still has the current version recorded.
        if (!updated && prefs.whatsNewSeen == null) {
            prefs.whatsNewSeen = appVersion
        }
        // Runs after whatsNew is set, so the support prompt is held back whenever notes are due at
        // startup.
        refreshPeriodic()
    }

    /** Re-checks the support prompt and the seasonal theme. */
    fun refreshPeriodic() {
        // Once the prompt is up it stays up; this only turns it on and never clears it.
        if (!supportAsk && whatsNew == null) {
            supportAsk =
                SupportAsk.due(
                    prefs.playMillis,
                    prefs.supportAskAt,
                    prefs.supportAskSupporter,
                )
        }
        loadTheme()
        // A pending seasonal announcement is kept and never replaced by a newer result.
        if (seasonalTheme == null) {
            seasonalTheme =
                seasonalThemeToAnnounce(
                    ThemeClock.today(),
                    prefs.seasonalThemesShown,
                    prefs.appTheme,
                )
        }
    }

    /** Whether any card is currently up. */
    val anyActive: Boolean
        get() =
            customizeIntro || appViewIntro || whatsNew != null || supportAsk ||
                seasonalTheme != null || expandIntro || battleStyleIntro
}
