package com.garromex.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.MyLookHost
import com.garromex.app.companion.ui.MyLookState
import com.garromex.app.companion.ui.MyLookSubPage
import com.garromex.app.companion.ui.myLookRows
import com.garromex.app.companion.ui.myLookThemeEditRows
import com.garromex.app.companion.ui.theme.LookLimits
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.ThemeFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MY LOOK in [activity]: its page ([myLookRows]) and a theme's page ([myLookThemeEditRows]) on
 * [MyLookSubPage], with the system's pickers behind [MyLookHost]: ADD A THEME reads a theme file
 * through [ThemePackFiles], the pictures go through [LookPictures], the fonts are read as they
 * are, and EXPORT writes the theme's pack into the document picked for it. The files are read and
 * written off the main thread; what they hold is handed to [state] on it.
 */
internal class AndroidMyLookHost(private val activity: ComponentActivity) : MyLookHost {
    val state = MyLookState()

    /** The theme whose page is open, or null on MY LOOK's own page. */
    private var theme by mutableStateOf<Int?>(null)

    /** The picker's target, kept while the picker is open. */
    private var exportId = 0
    private var fontFor: Int? = null
    private var pictureFor: Pair<LookSlot, Int?> = LookSlot.APP to null

    private val exportTo = activity.registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) exportTheme(exportId, uri)
    }
    private val openTheme = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work(tk("NOT A THEME"), { ThemePackFiles.prepare(activity, ThemePackFiles.read(activity, uri)) }) { state.onThemeImported(it) }
    }
    private val openFont = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val owner = fontFor
        if (uri != null) work(tk("NOT A FONT"), { fontName(uri) to LookPictures.read(activity, uri, LookLimits.FONT_BYTES, "font") }) { (name, bytes) ->
            state.onFontImported(name, bytes, owner)
        }
    }
    private val openPicture = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val (slot, owner) = pictureFor
        if (uri != null) work(tk("NOT A PICTURE"), { LookPictures.pick(activity, uri) }) { state.onPicturePicked(slot, owner, it.bytes, it.animated) }
    }

    override fun exportTheme(themeId: Int, suggestedName: String) {
        exportId = themeId
        exportTo.launch(suggestedName)
    }

    override fun pickFont(themeId: Int?) {
        fontFor = themeId
        openFont.launch(arrayOf("*/*"))
    }

    override fun pickPicture(slot: LookSlot, themeId: Int?) {
        pictureFor = slot to themeId
        openPicture.launch(arrayOf("image/*"))
    }

    override fun pickTheme() = openTheme.launch(arrayOf("*/*"))

    /** Opens MY LOOK's own page. */
    fun open() {
        theme = null
        state.editingTheme = null
    }

    /** The open page: back from a theme's page returns to MY LOOK's. */
    @Composable
    fun Content(m: GbaTextMetrics, small: GbaTextMetrics) {
        val page = theme
        BackHandler(page != null) { open() }
        if (page == null) MyLookSubPage(state, m, small) { myLookRows(state, this) { theme = it } }
        else MyLookSubPage(state, m, small) { myLookThemeEditRows(state, this) { open() } }
    }

    private fun exportTheme(id: Int, uri: Uri) = work(tk("NOT SAVED"), {
        val out = activity.contentResolver.openOutputStream(uri) ?: error("no output")
        ThemePackFiles.write(ThemeFiles.export(id), out)
    }) { state.onThemeExported() }

    private fun fontName(uri: Uri): String = RomUris.displayName(activity, uri) ?: uri.lastPathSegment ?: "font"

    /** Runs [read] off the main thread, then [done] with its result on it; a failure is shown under [failTitle]. */
    private fun <T> work(failTitle: String, read: () -> T, done: (T) -> Unit) {
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching(read) }
                .onSuccess(done)
                .onFailure { state.onError(failTitle, it) }
        }
    }
}
