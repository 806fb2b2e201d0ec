package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.ThemeFiles
import com.garromex.app.companion.ui.theme.pickTheme

/** MY LOOK's dialogue and acknowledgements — what the surfaces show and where their choices go,
 *  held above all of them. */
class MyLookState(private val onChanged: () -> Unit = {}) {
    /** Title + body, spoken in the look as it is now. */
    var notice by mutableStateOf<Pair<String, String>?>(null)

    /** A pending removal: two lines to show and the action that removes. */
    var removing by mutableStateOf<Triple<String, String, () -> Unit>?>(null)

    /** The open slice of MY LOOK, when one is being chosen from. */
    var selector by mutableStateOf<MyLookSelector?>(null)

    /** Theme id being edited, when one is open. */
    var editingTheme by mutableStateOf<Int?>(null)

    /** Theme id being renamed, when a name surface is open. */
    var themeNaming by mutableStateOf<Int?>(null)

    /** Bumped after every choice that changes the look, so the preview repaints from the new
     *  truth — the things themselves are global and already moved. */
    var revision by mutableIntStateOf(0)

    // Runs on every call, even when nothing stored actually changed.
    fun bump() {
        revision++
        onChanged()
    }

    // A LookImportError brings its own English line, with a null argument passed as an empty
    // string. Any other throwable gets one generic line.
    fun reason(e: Throwable): String =
        if (e is LookImportError) tr(e.en, e.arg ?: "")
        else tr("That file couldn't be read.")

    fun onPicturePicked(slot: LookSlot, themeId: Int?, bytes: ByteArray, animated: Boolean) {
        // Every failure, whether in storing or in building the notice, ends as a NOT A PICTURE
        // notice and is not thrown on.
        runCatching {
            // Only a picture for the global look sets a notice. A picture stored into a theme
            // stays silent.
            if (themeId != null) ThemeFiles.setPicture(themeId, slot, bytes, animated)
            else {
                CustomLook.setPicture(slot, bytes, animated)
                notice = tk("PICTURE SET") to when (slot) {
                    LookSlot.COMPANION -> tr("It's behind the companion now.")
                    LookSlot.APP -> tr("It's behind the app's pages now.")
                    LookSlot.LEFT_BAR, LookSlot.RIGHT_BAR ->
                        tr("It's beside the game now, when the game doesn't fill the screen.")
                }
            }
        }.onFailure { notice = tk("NOT A PICTURE") to reason(it) }
        // Also runs after a failure, so the failure notice is shown and onChanged still fires.
        bump()
    }

    fun onThemeImported(files: Map<String, ByteArray>) {
        runCatching {
            val t = ThemeFiles.import(files)
            // The new theme is switched on at once. If the import or the pick throws, no THEME
            // ADDED notice is set.
            pickTheme(t)
            notice = tk("THEME ADDED") to tr("{0} is on. Pick it again any time under THEME.", t.label)
        }.onFailure { notice = tk("NOT A THEME") to reason(it) }
        bump()
    }

    fun onFontImported(fileName: String, bytes: ByteArray, themeId: Int?) {
        runCatching {
            val f = CustomLook.addFont(fileName, bytes)
            // The font is added to the look in every case. It goes to a theme only when one is
            // named, and it is worn either way.
            if (themeId != null) ThemeFiles.setFont(themeId, f)
            AppFonts.wear(f)
            notice = tk("FONT ADDED") to tr("{0} is on. Pick it again any time under FONT TYPE.", f.label)
        }.onFailure { notice = tk("NOT A FONT") to reason(it) }
        bump()
    }

    fun onThemeExported() {
        notice = tk("THEME SAVED") to
            tr("Share the file with others: ADD A THEME takes it, with its font and pictures.")
        bump()
    }

    fun onError(failTitle: String, error: Throwable) {
        notice = failTitle to reason(error)
        bump()
    }
}
