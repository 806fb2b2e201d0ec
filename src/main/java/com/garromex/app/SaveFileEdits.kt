/*
 * Connects the Android side to the save-write engine. It turns a ROM file into its canonical save
 * path, builds a `SaveEditFiles` engine, and converts the engine's outcome into the sealed
 * `Result`. The engine is built with a backup fallback, writes that are synced to storage, and a
 * publish step that tries an atomic rename before a plain one. A single edit goes through
 * `commit`. A pair goes through `commitBoth`, which uses a `ClosedSaveEdits` with a journal file
 * under `filesDir` so that `recover` can later act on a pending trade.
 */
package com.garromex.app

import android.content.Context

import com.garromex.app.companion.data.save.Gen3Rules
import com.garromex.app.companion.data.save.Gen3SaveFormat
import com.garromex.app.companion.data.save.Gen3SaveReader
import com.garromex.app.companion.data.save.SaveEditorHacks
import com.garromex.app.companion.i18n.tr

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * The Android-side door to the save write: device paths in, one sealed
 * [Result] out. The write itself is done by [SaveEditFiles].
 */
object SaveFileEdits {

    /**
     * Each journal side's state key must match this pattern, for example `internal:0a1b2c3d`. The
     * prefix selects the directory that `transactions` resolves the key to.
     */
    private val stateKeyPattern = Regex("(external|internal|states):[0-9a-f]{8}")

    /**
     * The two byte arrays are passed unchanged into the engine's `Edit`, together with the
     * resolved save path.
     */
    class Edit(val rom: File, val expected: ByteArray, val edited: ByteArray)

    sealed class Result {
        class Written(val save: File, val backup: File) : Result()
        class Failed(val reason: String) : Result()
    }

    /** The save format for this ROM, keyed by its path, size and modification time. */
    fun formatFor(rom: File): Gen3SaveFormat? =
        Gen3SaveReader.formatFor(
            RomIdentity.reader(rom),
            "${rom.absolutePath}:${rom.length()}:${rom.lastModified()}",
        ) { RomArchive.romSize(rom) }

    /** The rules of this ROM's save in the given format. */
    fun rulesFor(rom: File, format: Gen3SaveFormat): Gen3Rules =
        Gen3SaveReader.rulesFor(
            RomIdentity.reader(rom),
            format,
            "${rom.absolutePath}:${rom.length()}:${rom.lastModified()}",
        )

    /**
     * Whether this DS ROM's save may be edited: only the listed game codes,
     * and not a DS hack while hack editing is off.
     */
    fun isDsEditable(rom: File): Boolean {
        if (!RomIdentity.isNds(rom)) return false
        val code = RomIdentity.ndsGameCode(rom) ?: return false
        // Accepts game codes starting with IPK or IPG, exactly CPUE at revision 1, or exactly ADAE
        // or APAE. For example, CPUE at revision 0 is rejected.
        if (code.take(3) !in setOf("IPK", "IPG") &&
            !(code == "CPUE" && RomIdentity.ndsRevision(rom) == 1) &&
            code !in setOf("ADAE", "APAE")
        ) return false
        return !dsHackOff(code, rom)
    }

    /** True when the ROM is a known DS hack and hack editing is off. */
    private fun dsHackOff(code: String, rom: File): Boolean =
        !SaveEditorHacks.enabled &&
            SaveEditorHacks.isDsHack(code, rom.toOkioPath())

    /** Gen 5 game codes, unless the ROM is a DS hack while hack editing is off. */
    fun isGen5(rom: File): Boolean {
        if (!RomIdentity.isNds(rom)) return false
        val code = RomIdentity.ndsGameCode(rom) ?: return false
        return code.take(3) in setOf("IRB", "IRA", "IRE", "IRD") && !dsHackOff(code, rom)
    }

    /**
     * Resolves and canonicalizes the ROM's save path, then writes it through `ClosedSaveEdits`.
     * The lambda supplies the ROM's save-state files, keyed by its CRC. Any exception, including
     * one from path resolution, becomes `Failed` with a translated message, so callers never get a
     * throw.
     */
    fun commit(context: Context, prefs: Prefs, rom: File, expected: ByteArray, edited: ByteArray): Result {
        return runCatching {
            val save = SavesLocation.saveFor(context, prefs, rom)
            val canonicalSave = save.canonicalFile.toOkioPath()
            val engineResult = transactions(context).write(SaveEditFiles.Edit(canonicalSave, expected, edited)) {
                SaveStates.of(context, SaveStates.crc32(rom), prefs).files
            }
            engineResult.toAndroidResult()
        }.getOrElse { Result.Failed(tr("Can't write the save")) }
    }

    /**
     * Both sides are resolved before `trade` starts. An exception from either side, or from the
     * trade itself, becomes the same `Failed` result.
     */
    fun commitBoth(context: Context, prefs: Prefs, a: Edit, b: Edit): Result {
        return runCatching {
            val transactionResult = transactions(context).trade(
                sideOf(context, prefs, a),
                sideOf(context, prefs, b),
            )
            transactionResult.toAndroidResult()
        }.getOrElse { Result.Failed(tr("Can't write the save")) }
    }

    private fun sideOf(context: Context, prefs: Prefs, edit: Edit): SaveTradeJournal.Side {
        val save = SavesLocation.saveFor(context, prefs, edit.rom)
        val engineEdit = SaveEditFiles.Edit(
            save.canonicalFile.toOkioPath(),
            edit.expected,
            edit.edited,
        )
        // The `states:` prefix means this side's files are found later through `SaveStates.of`,
        // using a fresh `Prefs`, rather than through a fixed directory.
        return SaveTradeJournal.Side(engineEdit, stateKey = stateKey(context, edit.rom))
    }

    fun recover(context: Context): Boolean = transactions(context).recover()

    private fun stateKey(context: Context, rom: File): String =
        "states:${SaveStates.crc32(rom)}"

    /**
     * Builds a new engine on every call, and every backup is a forced snapshot. The journal path
     * is fixed under `filesDir`, so `recover` finds it from any call.
     */
    private fun transactions(context: Context): ClosedSaveEdits {
        val files = files { SaveBackups.snapshot(it, force = true) }
        val journal = SaveTradeJournal(context.filesDir.toOkioPath().resolve("save-trade.pending"), ::sync)
        // Rejects a side unless its path is absolute, has a parent, is already canonical, and ends
        // in `sav` or `srm` in any case, and its state key matches `stateKeyPattern`. For example,
        // `/a/Game.SAV` passes the extension check.
        return ClosedSaveEdits(
            files = files,
            journal = journal,
            accept = { side ->
                val path = side.edit.path
                path.isAbsolute &&
                    path.parent != null &&
                    path.name.substringAfterLast('.', "").lowercase() in setOf("sav", "srm") &&
                    File(path.toString()).canonicalFile.toOkioPath() == path &&
                    stateKeyPattern.matches(side.stateKey)
            },
            states = { key ->
                val crc = key.substringAfter(':')
                when {
                    // `checkNotNull` throws when external storage is unavailable, so an
                    // `external:` key fails instead of falling back to another directory.
                    key.startsWith("external:") -> SaveStates(
                        File(checkNotNull(context.getExternalFilesDir(null)), "states"),
                        crc,
                    ).files

                    key.startsWith("internal:") -> SaveStates(
                        File(context.filesDir, "states"),
                        crc,
                    ).files

                    else -> SaveStates.of(context, crc, Prefs(context)).files
                }
            },
        )
    }

    /**
     * Uses the given save files' absolute paths, not canonical ones, along with an injected
     * backup. It writes through plain `SaveEditFiles`, with no journal and no state key.
     */
    internal fun writeBoth(saveA: File, a: Edit, saveB: File, b: Edit, backup: (File) -> File?): Result =
        files(backup).writeBoth(
            SaveEditFiles.Edit(saveA.absoluteFile.toOkioPath(), a.expected, a.edited),
            SaveEditFiles.Edit(saveB.absoluteFile.toOkioPath(), b.expected, b.edited),
        ).toAndroidResult()

    internal fun write(save: File, expected: ByteArray, edited: ByteArray, backup: (File) -> File?): Result =
        files(backup)
            .write(SaveEditFiles.Edit(save.absoluteFile.toOkioPath(), expected, edited))
            .toAndroidResult()

    /**
     * When neither the injected backup nor an existing backup yields a file, the engine receives
     * null.
     */
    private fun files(backup: (File) -> File?): SaveEditFiles =
        SaveEditFiles(
            backup = { save ->
                backup(File(save.toString()))?.toOkioPath()
                    // Without a fresh backup, fall back to the newest existing one.
                    ?: SaveBackups.list(File(save.toString())).firstOrNull()
                    ?.toOkioPath()
            },
            writeSynced = ::sync,
            publish = { tmp, save ->
                val tmpFile = File(tmp.toString())
                val saveFile = File(save.toString())
                try {
                    // `REPLACE_EXISTING` lets the temporary file overwrite the current save in a
                    // single rename.
                    Files.move(
                        tmpFile.toPath(),
                        saveFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Plain replace where the store can't move atomically.
                    Files.move(tmpFile.toPath(), saveFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            },
        )

    /** Writes the bytes and syncs them to the device before closing. */
    private fun sync(path: Path, bytes: ByteArray) {
        FileOutputStream(File(path.toString())).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
    }

    /**
     * Converts the engine's Okio paths back into `File` objects and passes the failure reason
     * through unchanged.
     */
    private fun SaveEditFiles.Result.toAndroidResult(): Result =
        when (this) {
            is SaveEditFiles.Result.Written -> Result.Written(File(save.toString()), File(backup.toString()))
            is SaveEditFiles.Result.Failed -> Result.Failed(reason)
        }
}
