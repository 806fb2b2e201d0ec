package com.garromex.app.companion

import com.garromex.app.Prefs
import com.garromex.app.companion.data.PmdRed
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.save.SaveEditorHacks
import com.garromex.app.companion.ui.CompanionSkins
import com.garromex.app.companion.ui.CompanionTweaks
import com.garromex.app.companion.ui.SettingsLook
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.PrefsThemeStore
import com.garromex.app.companion.ui.theme.ThemeStore
import okio.Path

/**
 * Process startup steps shared by every frontend's entry.
 */
object SharedStartup {
    /**
     * Look and preference wiring: RomArt reads game files from [filesDir],
     * the theme store is backed by prefs, the first look is settled,
     * custom-look state loads from disk, new-feature labels and the two
     * settings-layout options are restored, and the look toggles write
     * their changes back to prefs.
     */
    fun installLookAndPrefs(
        filesDir: Path,
        prefs: Prefs,
        freshInstall: Boolean,
        deviceWeak: Boolean = false,
    ) {
        // This is set first so later steps that read game files see the right directory.
        RomArt.filesDir = filesDir
        ThemeStore.current = PrefsThemeStore(prefs)
        FirstLook.settle(prefs, freshInstall)
        // The directory must be assigned before load on the next line, which reads from it.
        CustomLook.dir = filesDir.resolve("look")
        // A failed load is swallowed and startup continues without custom-look state.
        runCatching { CustomLook.load() }
        NewFeatures.init(prefs.newFeatureSince, { prefs.newFeatureSince = it })
        SettingsLook.descriptions = prefs.settingsDescriptions
        SettingsLook.tabs = prefs.settingsTabs
        // Every change writes both layout options back, not just the one that changed.
        SettingsLook.onChange = { d, t -> prefs.settingsDescriptions = d; prefs.settingsTabs = t }
        CompanionSkins.enabled = prefs.gameLook
        CompanionSkins.onChange = { prefs.gameLook = it }
        LightCompanion.mode = LightCompanionMode.of(prefs.lightCompanion)
        // A stored measurement or the caller's flag is enough. The false default never clears a
        // stored measurement.
        LightCompanion.deviceWeak = prefs.lightCompanionMeasured || deviceWeak
        CompanionTweaks.load { prefs.tweak(it) }
    }

    /** Turns on the feature flags used by release builds. */
    fun enableReleaseDefaults() {
        // These flags are only ever set to true here and never switched off.
        FlaggedFeatures.settingsPlus = true
        FlaggedFeatures.modernLook = true
        FlaggedFeatures.gameSettings = true
        FlaggedFeatures.homeTab = true
        FlaggedFeatures.shinyHunt = true
        FlaggedFeatures.spoilerFree = true
        FlaggedFeatures.missions = true
        PmdRed.enabled = true
        SaveEditorHacks.enabled = true
    }

    /**
     * Counts this app open, saturating at 1000.
     */
    fun countAppOpen(prefs: Prefs) {
        // For example, 999 becomes 1000, and 1000 stays 1000.
        prefs.appOpenCount = (prefs.appOpenCount + 1).coerceAtMost(1000)
    }
}
