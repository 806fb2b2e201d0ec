package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.garromex.app.Prefs
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.SupportAsk
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.announceKey
import com.garromex.app.companion.ui.theme.pickTheme
import com.garromex.app.companion.ui.theme.windowOn

/**
 * The one-time intro modals, at most one at a time. Priority: customize -> app view -> what's new -> support ->
 * seasonal theme -> expand -> battle style. The callbacks change the Compose [state] fields and the [prefs]
 * directly; only [onOpenUrl] is used when a button opens a link. Nothing is shown while [hidden].
 */
@Composable
fun LibraryIntroModals(
    state: LibraryIntroState, prefs: Prefs, hidden: Boolean,
    m: GbaTextMetrics, small: GbaTextMetrics,
    onOpenUrl: (String) -> Unit,
    releasesUrl: String = "https://app.example/releases/", onClose: (() -> Unit)? = null,
) {
    // The state flags are left untouched, so the same intro is chosen again once hidden turns
    // false.
    if (hidden) return
    // The customize intro is only offered when there is an [onClose] to hand control back to.
    val customize = state.customizeIntro && onClose != null
    // Each flag below also requires every higher-priority flag to be false, so at most one is true
    // and the when order matches the priority.
    val appView = state.appViewIntro && !customize
    val whatsNew = state.whatsNew != null && !customize && !appView
    val support = state.supportAsk && !customize && !whatsNew && !appView
    val seasonal = state.seasonalTheme != null && !customize && !appView && !whatsNew && !support
    val expand = state.expandIntro && !customize && !appView && !whatsNew && !support && !seasonal
    val battle = state.battleStyleIntro && !customize && !appView && !whatsNew && !support && !seasonal && !expand

    when {
        customize -> {
            // Ask first unless the user already chose to switch (customizeAsk == 1).
            val askFirst = prefs.customizeAsk != 1
            CustomizeIntro(
                m = m,
                small = small,
                hasLater = askFirst,
                onTry = {
                    prefs.customizeAsk = 2
                    state.customizeIntro = false
                    onClose?.invoke()
                },
                onLater = { prefs.customizeAsk = 1; state.customizeIntro = false },
                onNoThanks = {
                    prefs.customizeAsk = 2
                    state.customizeIntro = false
                },
            )
        }
        appView -> AppViewIntro(
            m = m, small = small, current = AppViews.current,
            onPick = { view ->
                AppViews.set(view); prefs.appViewAsked = true; state.appViewIntro = false
            },
            onKeep = { prefs.appViewAsked = true; state.appViewIntro = false },
        )
        whatsNew -> {
            // Re-read because a mutable state field cannot be smart-cast from the check above.
            val notes = state.whatsNew ?: return
            // Keyed on notes, so the seen version is written once per notes value, as soon as it
            // is shown rather than when closed, and not on every recomposition.
            LaunchedEffect(notes) { prefs.whatsNewSeen = notes.version }
            WhatsNewWindow(
                notes = notes, m = m, small = small,
                onReleasePage = { onOpenUrl("$releasesUrl" + "v${notes.version}/") },
                onClose = { state.whatsNew = null },
            )
        }
        support -> SupportWindow(
            m = m, small = small,
            onSite = { ch -> prefs.supportAskAt = SupportAsk.remindAt(prefs.playMillis); state.supportAsk = false; onOpenUrl(ch.url) },
            onLater = { prefs.supportAskAt = SupportAsk.remindAt(prefs.playMillis); state.supportAsk = false },
            onNoThanks = { prefs.supportAskAt = SupportAsk.noThanksAt(prefs.playMillis); state.supportAsk = false },
            onSupporter = { prefs.supportAskSupporter = true; state.supportAsk = false },
        )
        seasonal -> {
            // The offer is dropped when the theme has no current date window; otherwise its announce key is
            // recorded in the prefs as soon as it is shown.
            val window = state.seasonalTheme ?: return
            // Clearing the field recomposes, so the next lower-priority intro (expand or battle
            // style) can show on the next pass.
            val dates = windowOn(window) ?: run { state.seasonalTheme = null; return }
            // Keyed on window.id so the announce key is appended once per theme, not on every
            // recomposition.
            LaunchedEffect(window.id) { prefs.seasonalThemesShown = prefs.seasonalThemesShown + announceKey(window, dates) }
            SeasonalThemeWindow(
                theme = window, until = dates.endInclusive, m = m, small = small,
                onTry = { pickTheme(window); state.seasonalTheme = null },
                onNoThanks = { state.seasonalTheme = null },
            )
        }
        expand -> ExpandIntro(
            m = m, small = small,
            onTurnOn = { prefs.gameAspect = GameAspect.WIDE; prefs.expandIntroSeen = true; state.expandIntro = false },
            onNotNow = { prefs.expandIntroSeen = true; state.expandIntro = false },
        )
        battle -> {
            // The prefs store the style id; map it to the enum here.
            val initial = BattleStyle.of(prefs.battleStyle)
            BattleStyleIntro(
                m = m, small = small, current = initial,
                onPick = { style ->
                    prefs.battleStyle = style.id; prefs.battleStyleAsked = true; state.battleStyleIntro = false
                },
                onDismiss = { prefs.battleStyleAsked = true; state.battleStyleIntro = false },
            )
        }
    }
}
