package com.garromex.app

import android.content.Context
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsSaves
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Android bindings of the save primitives, backed by the platform
 * file and time APIs.
 */
fun GameSaves.backupName(current: File, now: Long = System.currentTimeMillis()): String =
    backupName(current.name, now)

fun GameSaves.load(
    context: Context,
    prefs: Prefs,
    rom: File,
    picked: ByteArray,
): GameSaves.Result {
    // 3DS saves skip the packed-save unwrapping and the edit recovery below.
    n3dsTitleId(rom)?.let { return N3dsSaves.load(context, it, picked) }
    // Unwrap packed saves on import, and refuse anything unreadable.
    val payload = when (val u = RzipSave.decode(picked)) {
        RzipSave.Result.NotRzip -> picked
        is RzipSave.Result.Unpacked -> u.bytes
        is RzipSave.Result.Unreadable ->
            return GameSaves.Result.Failed(RzipSave.unreadableMessage())
    }
    // Set aside database-backed edits before the imported save changes
    // the disk.
    if (!SaveFileEdits.recover(context)) {
        // Nothing is written to the save file when recovery fails.
        return GameSaves.Result.Failed(ClosedSaveEdits.recoveryError())
    }
    val file = SavesLocation.saveFor(context, prefs, rom)
    // Save-state files are passed as a lambda, so they are only listed if `load` asks for them.
    return load(file.toOkioPath(), payload, { SaveStates.of(context, SaveStates.crc32(rom), prefs).files })
}

/** The title id of a 3DS ROM, or null for any other file. */
fun n3dsTitleId(rom: File): Long? =
    if (rom.extension.lowercase() in N3dsCart.EXTENSIONS) N3dsCart.header(rom)?.titleId else null
