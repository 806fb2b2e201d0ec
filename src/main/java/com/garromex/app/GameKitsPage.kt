package com.garromex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import com.garromex.app.companion.ui.GameKitsHost
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

// Android side of the shared GameKitsPage. It gives the shared page its host:
// the app's prefs, the kit files kept on this device (GameKitFiles) and the
// official kit downloads (OfficialKitSync). Everything on the screen is the
// shared page; this class only wires those pieces in.
class GameKitsPage(
    private val activity: Context,
    runOnUi: (() -> Unit) -> Unit,
    private val pick: () -> Unit,
) {
    private val shared = com.garromex.app.companion.ui.GameKitsPage(object : GameKitsHost {
        // Each read builds a new Prefs from the context; nothing is cached here.
        override val prefs: Prefs get() = Prefs(activity)
        override val appVersion: String get() = "1.7.1-beta.2"
        override fun list() = GameKitFiles.listStored(activity)
        override fun add(files: Map<String, ByteArray>) = GameKitFiles.add(activity, files)
        override fun delete(id: String) {
            GameKitFiles.delete(activity, id)
        }
        override fun setOff(id: String, off: Boolean) {
            GameKitFiles.setOff(activity, id, off)
        }
        override fun pick() {
            // The label is needed: inside this object a bare pick() would call this override again
            // and never end.
            this@GameKitsPage.pick()
        }
        override fun fetch(url: String, maxBytes: Int) = OfficialKitSync.fetch(url, maxBytes)
        override fun getOfficial(id: String) = OfficialKitSync.getOne(activity, id)
        override fun nowMillis() = System.currentTimeMillis()
    })

    /**
     * Passes the shared page's value through unchanged.
     */
    fun value(): String = shared.value()

    // Opens the store on an official kit's page.
    fun showOfficial(id: String) = shared.showOfficial(id)

    // Starts adding a kit through the shared page.
    fun add() = shared.add()

    // Reads a kit from a picked document, or from a file the app already holds.
    fun import_(uri: Uri) = shared.read { GameKitFiles.read(activity, uri) }
    fun importFile(file: File) = shared.read { GameKitFiles.readOwnCopy(file) }

    // The screen itself is shared Compose.
    @Composable
    fun Screen(
        m: GbaTextMetrics,
        small: GbaTextMetrics,
    ) = shared.Screen(m, small)

    // The popups the shared screen can call for.
    @Composable
    fun Dialogs(m: GbaTextMetrics) = shared.Dialogs(m)
}
