package com.garromex.app

import android.content.Context

import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.GameSettingsStore
import com.garromex.app.companion.PreferenceStore

import java.io.File

/**
 * The app's [Prefs] over the Android preference store. A context that is a
 * [GameSettingsScope] gets its game's overrides on top when the feature is on.
 */
internal fun Prefs(context: Context): Prefs {
    // The plain preference store is used unless the context brings game overrides below.
    var store: PreferenceStore = AndroidPreferenceStore(context)
    // Overrides apply only when the context itself implements GameSettingsScope and the flag is
    // on. Any other context, such as an application context, reads the global settings.
    val scope = (context as? GameSettingsScope)?.takeIf { FlaggedFeatures.gameSettings }
    if (scope != null) {
        // The key is passed as a lambda, so it is read when the store asks for it rather than
        // fixed here.
        store = GameSettingsStore(store) { scope.gameSettingsKey }
    }
    // applicationContext can be null, so the given context is used in that case.
    return Prefs(store, looksWeak = { DevicePerformance.looksWeak(context.applicationContext ?: context) })
}

/**
 * A per-game settings store over the context's preferences; [game] names the
 * game whose settings are read and written.
 */
internal fun gameSettingsStore(context: Context, game: () -> String): GameSettingsStore =
    GameSettingsStore(AndroidPreferenceStore(context), game)

/**
 * Per-ROM entries are keyed by file name only, so same-named files in different folders share one
 * entry.
 */
internal fun Prefs.romCoverManual(file: File): Boolean = romCoverManual(file.name)
internal fun Prefs.setRomCoverManual(file: File, manual: Boolean) = setRomCoverManual(file.name, manual)
internal fun Prefs.romCoverSource(file: File): String? = romCoverSource(file.name)
internal fun Prefs.setRomCoverSource(file: File, source: String?) = setRomCoverSource(file.name, source)
internal fun Prefs.romDisplayName(file: File): String? = romDisplayName(file.name)
internal fun Prefs.setRomDisplayName(file: File, name: String?) = setRomDisplayName(file.name, name)
internal fun Prefs.romSourcePath(file: File): String? = romSourcePath(file.name)
internal fun Prefs.setRomSourcePath(file: File, path: String?) = setRomSourcePath(file.name, path)
internal fun Prefs.romSaveDir(file: File): String? = romSaveDir(file.name)
internal fun Prefs.setRomSaveDir(file: File, path: String?) = setRomSaveDir(file.name, path)
