package com.garromex.app

import android.content.Context
import android.net.Uri
import com.garromex.app.companion.i18n.tr
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsSaves
import java.io.File
import okio.Path.Companion.toOkioPath
import okio.sink

// --- Android entry points to GameSaves: 3DS titles, packed saves and exporting to a picked document ---

// The file an export of this game's save reads from.
fun GameSaves.exportFile(context: Context, prefs: Prefs, rom: File): File =
    exportFile(rom, N3dsSaves.root(context)) { SavesLocation.saveFor(context, prefs, rom) }

// A 3DS title's main save file when there is one; otherwise the battery file.
fun GameSaves.exportFile(rom: File, n3dsRoot: File, battery: () -> File): File {
    val id = n3dsTitleId(rom)
    if (id != null) {
        val mainFile = N3dsSaves.mainFile(n3dsRoot, id)
        if (mainFile != null) return mainFile
    }
    // Also reached when a 3DS title has no main save yet. The battery path is only worked out
    // here.
    return battery()
}

fun GameSaves.export(context: Context, save: File, destination: Uri): GameSaves.ExportResult {
    // Finish any interrupted save edit before the save is read.
    if (!SaveFileEdits.recover(context)) {
        return GameSaves.ExportResult.Failed(ClosedSaveEdits.recoveryError())
    }
    // A destination that can't be opened for writing becomes a plain message.
    val out = runCatching { context.contentResolver.openOutputStream(destination)?.sink() }.getOrNull()
        ?: return GameSaves.ExportResult.Failed(tr("Can't write the file"))
    return export(save.toOkioPath(), out)
}
