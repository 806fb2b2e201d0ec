package com.garromex.app

import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.data.StateResume
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Sink
import okio.buffer

/** Importing a save over a game's battery save, exporting it, and naming and listing its backups. */
object GameSaves {

    sealed class Result {
        /** The save now at [path]; [backup] holds what was there before, if anything was. */
        class Loaded(val path: Path, val backup: Path?) : Result()
        class Failed(val message: String) : Result()
    }

    sealed class ExportResult {
        class Exported(val bytes: Long) : ExportResult()
        /** The game has no save to export yet. */
        object Missing : ExportResult()
        class Failed(val message: String) : ExportResult()
    }

    private fun stamp(now: Long): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))

    /**
     * A backup's file name for the save named [current]: its stem, the time and
     * its extension, e.g. "Emerald-20261216-083000.sav"; [n] tells apart backups
     * of the same second.
     */
    fun backupName(current: String, now: Long, n: Int = 1): String {
        val stem = current.substringBeforeLast('.')
        val ext = current.substringAfterLast('.', "")
        val suffix = if (n > 1) "-$n" else ""
        return "$stem-${stamp(now)}$suffix" + if (ext.isEmpty()) "" else ".$ext"
    }

    /** Names of the backups of the save with [stem] and [extension] (any extension when null). */
    internal fun backupPattern(stem: String, extension: String?): Regex =
        Regex(Regex.escape(stem) + "-\\d{8}-\\d{6}(-\\d+)?(-compressed)?" +
            if (extension == null) "(\\..*)?" else if (extension.isEmpty()) "" else Regex.escape(".$extension"))

    /** The backups of the save named [stem] in [saveDir], newest first. */
    fun backups(saveDir: Path, stem: String): List<Path> {
        val named = backupPattern(stem, null)
        return FileSystem.SYSTEM.listOrNull(saveDir.resolve(SaveBackups.FOLDER)).orEmpty()
            .filter { named.matches(it.name) }
            .mapNotNull { p -> FileSystem.SYSTEM.metadataOrNull(p)?.takeIf { it.isRegularFile }?.let { p to (it.lastModifiedAtMillis ?: 0L) } }
            .sortedWith(compareByDescending<Pair<Path, Long>> { it.second }.thenByDescending { it.first.name })
            .map { it.first }
    }

    /**
     * Lays [picked] down as the save at [save]. What was there is backed up
     * first; the game's resume state is dropped so it boots from the new save.
     */
    fun load(save: Path, picked: ByteArray, states: () -> StateFiles): Result {
        val file = File(save.toString())
        val tmp = File(file.path + ".import")
        return try {
            file.absoluteFile.parentFile?.mkdirs()
            val backup = if (file.isFile) {
                SaveBackups.snapshot(file, force = true) ?: SaveBackups.list(file).firstOrNull()
            } else null
            tmp.outputStream().use {
                it.write(picked)
                it.fd.sync()
            }
            FileSystem.SYSTEM.atomicMove(tmp.toOkioPath(), save)
            runCatching { StateResume.startFresh(states()) }
            Result.Loaded(save, backup?.toOkioPath())
        } catch (e: Exception) {
            tmp.delete()
            Result.Failed(e.message ?: e.toString())
        }
    }

    /** Copies the save at [save] into [out], which is closed afterwards. */
    fun export(save: Path, out: Sink): ExportResult = try {
        out.buffer().use { sink ->
            if (FileSystem.SYSTEM.metadataOrNull(save)?.isRegularFile != true) return ExportResult.Missing
            val n = FileSystem.SYSTEM.source(save).use { sink.writeAll(it) }
            ExportResult.Exported(n)
        }
    } catch (e: Exception) {
        ExportResult.Failed(e.message ?: e.toString())
    }
}
