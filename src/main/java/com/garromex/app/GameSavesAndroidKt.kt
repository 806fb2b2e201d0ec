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

fun GameSaves.backupName(current: File, now: Long = System.currentTimeMillis()): String =
    backupName(current.name, now)

fun GameSaves.load(context: Context, prefs: Prefs, rom: File, picked: ByteArray): GameSaves.Result {
    val title = n3dsTitleId(rom)

    // A 3DS title keeps its save with N3dsSaves, not in a battery file next to the ROM.
    if (title != null) {
        // A 3DS title returns before the packed-save decoding and the edit recovery below, so
        // N3dsSaves gets the picked bytes as they are.
        return N3dsSaves.load(context, title, picked)
    }

    // Bytes that aren't packed pass through unchanged. Packed bytes that can't be unpacked end the
    // load before any save file is touched.
    val unpacked = when (val r = RzipSave.decode(picked)) {
        RzipSave.Result.NotRzip -> picked
        is RzipSave.Result.Unpacked -> r.bytes
        is RzipSave.Result.Unreadable -> return GameSaves.Result.Failed(RzipSave.unreadableMessage())
    }
    // Finish any interrupted save edit before the save file is touched.
    if (!SaveFileEdits.recover(context)) {
        return GameSaves.Result.Failed(ClosedSaveEdits.recoveryError())
    }
    val here = SavesLocation.saveFor(context, prefs, rom)
    // The save-state lookup is deferred, so it only runs if load asks for it. It is keyed by the
    // ROM's CRC32.
    return load(here.toOkioPath(), unpacked, {
        SaveStates.of(context, SaveStates.crc32(rom), prefs).files
    })
}

// The 3DS title id from the ROM's header, or null when the ROM is not a 3DS cart.
fun n3dsTitleId(rom: File): Long? =
    if (rom.extension.lowercase() in N3dsCart.EXTENSIONS) N3dsCart.header(rom)?.titleId else null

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
