/*
 * Builds the first-run setup wizard, which shows one step at a time inside a shared frame that
 * holds the navigation controls. SetupScreen reads the current step and flow position from
 * SetupState and picks that step's page, either from the shared setup pages or from the private
 * helpers below. All actions go out through callbacks, except the cover-key fields, which write
 * straight back into the state, and the LOOK step, which starts CustomizeActivity itself. Whether
 * a step may be skipped is worked out here from the same state, so it changes as the user fills
 * the step in.
 */
package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.SetupButtonsPage
import com.garromex.app.companion.ui.SetupFrame
import com.garromex.app.companion.ui.SetupLookPage
import com.garromex.app.companion.ui.SetupRomsModel
import com.garromex.app.companion.ui.SetupRomsPage
import com.garromex.app.companion.ui.SetupSaveFolder
import com.garromex.app.companion.ui.SetupSavesModel
import com.garromex.app.companion.ui.SetupSavesPage
import com.garromex.app.companion.ui.setupPath

/** The first-run wizard: a [SetupFrame] around the current step's content. */
@Composable
fun SetupScreen(
    s: SetupState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onChooseRoms: () -> Unit,
    onRomsFolder: (String) -> Unit = {},
    onChooseSaves: () -> Unit,
    onUseSaves: (String?) -> Unit,
    onOpenPage: (String) -> Unit,
    onSaveKey: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onCapture: (GbaControls.Btn) -> KeyCapture.Request = { KeyCapture.Request(it.title, false, {}) },
    onScraperSignIn: () -> Unit = {},
    onScraperSignOut: () -> Unit = {},
    onRestore: () -> Unit = {},
    onLookDone: () -> Unit = {},
) {
    val flow = s.flow
    // The `when` covers every Step value, so adding a step will not compile until it gets a skip
    // rule here; SAVES, BUTTONS and LOOK can never be skipped.
    val skippable = when (s.step) {
        SetupState.Step.RESTORE -> true
        SetupState.Step.ROMS -> s.romsFolders.isEmpty() // skippable while no ROM folder is set
        SetupState.Step.SAVES -> false
        SetupState.Step.BUTTONS -> false
        SetupState.Step.MEDIA -> s.ssLogin.signedInAs == null // skippable until signed in
        SetupState.Step.COVERS -> !s.keySaved                 // skippable until a key is saved
        SetupState.Step.LOOK -> false
    }
    // SetupFrame gets the step position, the step count, the back, busy and last flags and the
    // skip flag, and it runs onBack and onNext; the trailing lambda is the body of the current
    // step.
    SetupFrame(flow.index, flow.steps.size,
        flow.canGoBack, flow.busy, flow.last, skippable, m, onBack, onNext) {
        when (s.step) {
            SetupState.Step.RESTORE -> RestoreStep(s, m, small, onRestore)
            // The page models are rebuilt from the state fields on every recomposition, so the
            // pages read the values and do not hold them.
            SetupState.Step.ROMS -> SetupRomsPage(SetupRomsModel(
                s.romsFolders, s.found, s.scanning, s.checked, s.toCheck,
                s.hasAccess), m, small, onChooseRoms, onRomsFolder)
            SetupState.Step.SAVES -> SetupSavesPage(SetupSavesModel(
                s.savesDir,
                s.suggestions.map { SetupSaveFolder(it.dir.absolutePath, it.saves) },
                s.hasAccess), m, small, onChooseSaves, onUseSaves)
            SetupState.Step.BUTTONS -> SetupButtonsPage(s.buttons, s.capture, m, small, onCapture)
            // The sign-up link goes through onOpenPage like the other external pages, so the
            // caller decides how pages are opened.
            SetupState.Step.MEDIA -> ScreenScraperSetupStep(
                s.ssLogin, s.covers, m, small, onScraperSignIn, onScraperSignOut,
                { onOpenPage("https://www.screenscraper.fr/membreinscription.php") })
            SetupState.Step.COVERS -> CoversStep(s, m, small, onOpenPage, onSaveKey)
            // LocalContext is read during composition because it cannot be read inside the click
            // lambda; onLookDone runs before the activity is started.
            SetupState.Step.LOOK -> androidx.compose.ui.platform.LocalContext.current.let { c -> SetupLookPage(m, small) { onLookDone(); c.startActivity(android.content.Intent(c, CustomizeActivity::class.java)) } }
        }
    }
}

/**
 * Leaves two metric units of space above and below, so headings scale with the text metrics.
 */
@Composable
private fun Heading(s: String, metrics: GbaTextMetrics) =
    GbaText(s, OptionColors.label, OptionColors.labelShadow, metrics,
        Modifier.padding(top = metrics.u * 2, bottom = metrics.u * 2))

/**
 * The muted flag switches both the text colour and the shadow colour, and maxLines is unbounded so
 * long text wraps instead of being cut off.
 */
@Composable
private fun Para(s: String, metrics: GbaTextMetrics, muted: Boolean = false) =
    GbaText(s, if (muted) OptionColors.muted else OptionColors.label,
        if (muted) OptionColors.mutedShadow else OptionColors.labelShadow, metrics,
        Modifier.padding(bottom = metrics.u * 4), maxLines = Int.MAX_VALUE)

/** Optional step: import a previously exported settings file. */
@Composable
private fun RestoreStep(state: SetupState, metrics: GbaTextMetrics, small: GbaTextMetrics,
                        onRestore: () -> Unit) {
    Heading(tr("SETTINGS FILE (OPTIONAL)"), metrics)
    Para(tr("Coming from another device, or putting the app back? Import the settings file you exported: every setting comes back and setup is done."), small)
    Para(tr("No file? Skip this. You can export one any time in SETTINGS > SETTINGS FILE."), small, muted = true)
    // While restoreBusy is set, the label changes and the button is inactive, so a second import
    // cannot start during the first one.
    Row {
        OptionButton(if (state.restoreBusy) tr("IMPORTING…") else tk("IMPORT SETTINGS FILE"),
            metrics, onClick = onRestore, value = true, active = !state.restoreBusy)
    }
    // Space and text for the message are added only when restoreMessage is non-null, so nothing is
    // laid out before an import is tried.
    state.restoreMessage?.let {
        Spacer(Modifier.height(metrics.u * 4))
        GbaText(it, OptionColors.value, OptionColors.valueShadow, small, maxLines = Int.MAX_VALUE)
    }
}

/** Optional step: keys for the cover-art sources, each with a button opening the page that
 *  issues it, and SAVE enabled once either key is filled in. */
@Composable
private fun CoversStep(state: SetupState, metrics: GbaTextMetrics, small: GbaTextMetrics,
                       onOpenPage: (String) -> Unit, onSaveKey: () -> Unit) {
    Heading(tr("COVER ART (OPTIONAL)"), metrics)
    Para(
        tr("Library covers are box art from RetroAchievements, or icons from SteamGridDB for games it doesn't have. Each needs your own free key: open the site, copy the key and paste it below - one is enough."),
        small)
    Para(tr("Skip this if you like - you can add a key any time in SETTINGS > COVER ART."), small, muted = true)
    Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4), verticalAlignment = Alignment.CenterVertically) {
        OptionButton(tr("OPEN {0}", "RetroAchievements"), metrics,
            onClick = { onOpenPage("https://retroachievements.org/settings?tab=applications") })
        // The field writes each edit straight into state.raKey; nothing is saved until SAVE calls
        // onSaveKey.
        OptionTextField(state.raKey, { state.raKey = it }, metrics, Modifier.weight(1f),
            label = tr("paste key here"))
    }
    Spacer(Modifier.height(metrics.u * 4))
    Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4), verticalAlignment = Alignment.CenterVertically) {
        OptionButton(tr("OPEN {0}", "SteamGridDB"), metrics,
            onClick = { onOpenPage("https://www.steamgriddb.com/profile/preferences/api") })
        OptionTextField(state.apiKey, { state.apiKey = it }, metrics, Modifier.weight(1f),
            label = tr("paste key here"))
    }
    Spacer(Modifier.height(metrics.u * 4))
    Row {
        Spacer(Modifier.weight(1f))
        // SAVE is active only when no fetch is running and at least one key is not blank; for
        // example, raKey "abc" with an empty apiKey enables it, while two keys of only spaces
        // leave it disabled.
        OptionButton(tr(if (state.covers.running) "FETCHING…" else "SAVE"), metrics,
            onClick = onSaveKey, value = true, active = !state.covers.running && (state.apiKey.isNotBlank() || state.raKey.isNotBlank()))
    }
    // The status stays visible after a fetch ends for as long as the log has entries, so the
    // results can still be read.
    if (state.covers.running || state.covers.log.isNotEmpty()) {
        Spacer(Modifier.height(metrics.u * 6))
        CoverSyncStatus(state.covers, metrics)
    }
}

/** Delegates to [setupPath]. */
fun shortPath(path: String) = setupPath(path)
