package com.garromex.app.n3ds

import android.content.Context
import android.util.Log
import com.garromex.app.AppStorage
import com.garromex.app.GameSaves
import com.garromex.app.companion.i18n.tr
import okio.Path.Companion.toOkioPath
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where the 3DS saves live.
 *
 * A title's save folder is
 *
 * ```
 * sdmc/Nintendo 3DS/<id0>/<id1>/title/<hi>/<lo>/data/00000001
 * ```
 *
 * with `id0` and `id1` both 32 zeroes, and `<hi>/<lo>` the high and low
 * halves of the title id as 8-digit lower-case hex.
 */
object N3dsSaves {

    /** The default copy, under GarroMex's own storage. */
    fun defaultRoot(context: Context): File =
        File(AppStorage.root(context), "n3ds")

    /** Where the saves stand for this run, resolved once and never retried. */
    @Volatile
    private var processRoot: File? = null

    /**
     * Decided once and held: the custom folder when the settings name one and
     * it can be created and written, otherwise the default copy.
     */
    fun root(context: Context): File = processRoot ?: synchronized(this) {
        // The second check under the lock makes sure only one thread resolves and stores the root.
        processRoot ?: run {
            val custom = customRoot(context)?.let(::File)
            // A custom folder is used only if it exists or can be made and is writable. Otherwise
            // the default copy is used for the rest of the process.
            if (custom != null && (custom.isDirectory || custom.mkdirs()) && custom.canWrite())
                custom else defaultRoot(context)
        }.also { processRoot = it }
    }

    /** The custom path the settings carry, `null` when it carries none. */
    fun customRoot(context: Context): String? =
        context.getSharedPreferences("garromex", Context.MODE_PRIVATE)
            .getString(DIR_KEY, null)?.takeIf { it.isNotBlank() }

    /**
     * This returns whether the setting was written. A root already resolved for this run does not
     * change. A null path removes the setting, and a blank path is later treated as none.
     */
    fun setCustomRoot(context: Context, path: String?): Boolean =
        context.getSharedPreferences("garromex", Context.MODE_PRIVATE)
            .edit().apply {
                if (path == null) remove(DIR_KEY) else putString(DIR_KEY, path)
            }.commit()

    /** The user folder inside [picked] that holds `sdmc` or `nand`, or [picked] itself. */
    fun azaharFolder(picked: File): File {
        fun holdsData(folder: File): Boolean =
            File(folder, "sdmc").isDirectory || File(folder, "nand").isDirectory
        // "User" is checked before "user".
        return listOf("User", "user").map { File(picked, it) }.firstOrNull { holdsData(it) } ?: picked
    }

    /** This title's save folder under [root]. */
    fun saveFolder(root: File, titleId: Long): File {
        // ushr and toInt keep exactly 32 bits per half, and %08x prints a negative Int as its
        // eight two's-complement digits. 0x0004000000055D00 gives "00040000" and "00055d00".
        val hi = "%08x".format(Locale.US, (titleId ushr 32).toInt())
        val lo = "%08x".format(Locale.US, titleId.toInt())
        return File(root, "sdmc/Nintendo 3DS/$ZEROS/$ZEROS/title/$hi/$lo/data/00000001")
    }

    fun saveFolder(context: Context, titleId: Long): File = saveFolder(root(context), titleId)

    /** This title's save file under [root]. */
    fun mainFile(root: File, titleId: Long): File = File(saveFolder(root, titleId), "main")

    fun load(context: Context, titleId: Long, picked: ByteArray): GameSaves.Result =
        load(root(context), titleId, picked)

    /**
     * Lays a picked save down as this title's `main` file.
     *
     * The body is written to a sibling and moved over what was there. Files
     * already in the save folder are backed up first, and the format file is
     * written when it is missing.
     */
    fun load(root: File, titleId: Long, picked: ByteArray): GameSaves.Result {
        val size = MAIN_SIZES[titleId]
            ?: return GameSaves.Result.Failed(tr("GarroMex can't load a save into this game yet"))
        val format = FORMATS[titleId]
            ?: return GameSaves.Result.Failed(tr("GarroMex can't load a save into this game yet"))
        // A save of another length is not a save of this game.
        if (picked.size != size) return GameSaves.Result.Failed(tr("That isn't a save of this game"))
        val folder = saveFolder(root, titleId)
        val main = mainFile(root, titleId)
        // The temporary file sits beside the save folder, not in it, so the listing below never
        // counts it as a save file or backs it up.
        val tmp = File(folder.parentFile, "main.tmp")
        return try {
            folder.mkdirs()
            val existing = folder.listFiles()?.filter { it.isFile }
            // Existing files are backed up before anything in the folder changes.
            if (!existing.isNullOrEmpty()) backup(root, titleId, existing)
            FileOutputStream(tmp).use {
                it.write(picked)
                // The bytes are synced to disk before the move below replaces the old main, so a
                // crash cannot leave a main that is only partly written.
                it.fd.sync()
            }
            // A format file that is already there is kept as it is.
            if (!metadata(folder).isFile)
                writeFormat(metadata(folder), format)
            // REPLACE_EXISTING is needed because main may already be there; ATOMIC_MOVE means a
            // reader sees either the old main or the new one, and if the move cannot be atomic it
            // throws and the load fails.
            Files.move(tmp.toPath(), main.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // The log call is wrapped so that a Log call that throws cannot turn a finished load
            // into a failure.
            runCatching { Log.i(TAG, "loaded a save into ${java.lang.Long.toHexString(titleId)}") }
            GameSaves.Result.Loaded(main.toOkioPath(), null)
        } catch (error: Exception) {
            runCatching { Log.w(TAG, "loading a save into ${java.lang.Long.toHexString(titleId)} failed", error) }
            // On any failure only the temporary file is removed; main stays as it was unless the
            // move had already finished.
            tmp.delete()
            GameSaves.Result.Failed(tr("Can't write the save"))
        }
    }

    private fun metadata(folder: File): File = File(folder.parentFile, "00000001.metadata")

    /** Whether a save folder is ready, or why not in words the user sees. */
    sealed class Ready {
        object Ok : Ready()
        class Refused(val reason: String) : Ready()
    }

    /**
     * Makes a save folder ready: when it holds files but no format file, the
     * known format for the title is written, and the files are backed up.
     */
    fun prepare(context: Context, titleId: Long): Ready {
        val folder = saveFolder(context, titleId)
        // A missing folder, or one with no files, is already ready.
        val files = folder.listFiles()?.filter { it.isFile }
            ?: return Ready.Ok
        if (files.isEmpty()) return Ready.Ok
        if (!metadata(folder).isFile) {
            val format = FORMATS[titleId]
                ?: return Ready.Refused(
                    "This game's save has no format file, and GarroMex doesn't know the game's own.")
            // Errors from writing the format file are not caught here and reach the caller.
            writeFormat(metadata(folder), format)
            Log.i(TAG, "wrote the save format for ${java.lang.Long.toHexString(titleId)}")
        }
        backup(root(context), titleId, files)
        return Ready.Ok
    }

    private fun writeFormat(file: File, format: Format) {
        // Sixteen bytes: totalSize, directories and files as little-endian ints at offsets 0, 4
        // and 8, the duplicate flag as one byte at 12, then three zero bytes. For Format(256 *
        // 1024, 1, 1, true) that is 00 00 04 00, 01 00 00 00, 01 00 00 00, 01 00 00 00.
        file.writeBytes(
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(format.totalSize).putInt(format.directories)
                .putInt(format.files).put((if (format.duplicate) 1 else 0).toByte())
                .array())
    }

    /** The save format written to a title's format file. */
    class Format(val totalSize: Int, val directories: Int, val files: Int, val duplicate: Boolean)

    fun backups(context: Context, titleId: Long): List<File> = backups(root(context), titleId)

    /** The backed-up `main` files of a title, the newest copy first. */
    fun backups(root: File, titleId: Long): List<File> {
        /**
         * The folder name is the title id in hex without leading zeros, so 0x0004000000055D00
         * becomes "4000000055d00".
         */
        val all = File(root, "backups/${java.lang.Long.toHexString(titleId)}")
        return all.listFiles()
            ?.filter { it.isDirectory }?.sortedByDescending { it.name }
            ?.map { File(it, "main") }?.filter { it.isFile }
            ?: emptyList()
    }

    /**
     * Copies [files] into a new dated backup, unless the newest backup already
     * holds the same bytes for each of them; only the newest [KEEP_BACKUPS]
     * backups are kept.
     */
    private fun backup(root: File, titleId: Long, files: List<File>) {
        val title = File(root, "backups/${java.lang.Long.toHexString(titleId)}")
        // Only the files being backed up are compared; extra files in the newest backup do not
        // matter.
        val latest = title.listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.name }
        if (latest != null && files.all { f ->
                val same = File(latest, f.name)
                same.isFile && same.readBytes().contentEquals(f.readBytes())
            }) return
        // Stamps sort by name in time order. Two backups in the same second share a folder, so
        // copyTo overwrites.
        val target = File(title, SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()))
        target.mkdirs()
        files.forEach { it.copyTo(File(target, it.name), overwrite = true) }
        // Pruning runs after the new backup is added, so the new one counts among the KEEP_BACKUPS
        // kept.
        title.listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.name }
            ?.drop(KEEP_BACKUPS)?.forEach { it.deleteRecursively() }
    }

    /**
     * What [copyInto] did: files copied, files already there and kept, files
     * that could not be written, and the titles whose `main` save differs on
     * both sides.
     */
    class Copied(val copied: Int, val kept: Int, val failed: Int, val savesInBoth: List<Long>)

    /**
     * Copies [from] in underneath [to], without touching anything that is
     * already there. Top-level folders in [NOT_COPIED] are skipped.
     */
    fun copyInto(from: File, to: File, progress: (Int, Int) -> Unit = { _, _ -> }): Copied {
        // Canonical paths, so links are compared by where they point.
        val toHome = runCatching { to.canonicalFile }.getOrElse { to.absoluteFile }
        val fromRoot = runCatching { from.canonicalFile }.getOrElse { from.absoluteFile }
        // True when the target lies inside the source.
        val chained = inside(toHome, fromRoot)
        val files = if (!from.isDirectory) emptyList() else from.walkTopDown()
            .onEnter { dir ->
                if (dir == from) true
                else {
                    val top = dir.relativeTo(from).invariantSeparatorsPath.substringBefore('/')
                    when {
                        top in NOT_COPIED -> false
                        // With the target inside the source, the target
                        // itself is not walked into.
                        chained -> {
                            val resolved = runCatching { dir.canonicalFile }
                                .getOrElse { dir.absoluteFile }
                            // Folders that resolve into the target are not walked, so copies
                            // already made are not copied again.
                            !inside(resolved, toHome)
                        }
                        else -> true
                    }
                }
            }
            .filter { it.isFile }.filter {
                // Otherwise, files whose target would land inside the source
                // are left out.
                chained || !inside(File(toHome, it.relativeTo(from).path), fromRoot)
            }.toList()
        var copied = 0
        var kept = 0
        var failed = 0
        val both = mutableListOf<Long>()
        files.forEachIndexed { index, file ->
            val rel = file.relativeTo(from).invariantSeparatorsPath
            val target = File(to, rel)
            // An existing target is never overwritten; it counts as kept.
            if (target.exists()) {
                kept++
                // A main save on both sides that differs is reported.
                if (file.name == "main") titleOfSave(rel)?.let { title ->
                    if (!target.readBytes().contentEquals(file.readBytes())) both += title
                }
            } else {
                if (runCatching {
                        target.parentFile?.mkdirs()
                        // Copied under a temporary name and renamed once whole.
                        val part = File(target.parentFile, "${target.name}.garromex-copy")
                        file.copyTo(part, overwrite = true)
                        // A failed rename drops the partial copy and throws inside runCatching, so
                        // it counts as failed.
                        if (!part.renameTo(target)) {
                            part.delete()
                            error("rename")
                        }
                    }.isSuccess) copied++ else failed++
            }
            // Progress is reported for every file, whether it was copied, kept or failed.
            progress(index + 1, files.size)
        }
        // One title can sit under more than one id0/id1 pair, so each title is listed once.
        return Copied(copied, kept, failed, both.distinct())
    }

    /** Whether [file] is [folder] itself or a thing set under it, by name. */
    private fun inside(file: File, folder: File): Boolean =
        file.path == folder.path || file.path.startsWith(folder.path + File.separator)

    /** The title whose save [rel] (from a save tree's root) is, if it is one. */
    internal fun titleOfSave(rel: String): Long? {
        // Only the first "title" segment counts, and two segments must follow it. For
        // ".../title/00040000/00055d00/data/00000001/main" this gives 0x0004000000055D00. Segments
        // that are not hex give null.
        val at = rel.split('/').indexOf("title")
        if (at < 0 || at + 2 >= rel.split('/').size) return null
        val parts = rel.split('/')
        return runCatching {
            (parts[at + 1].toLong(16) shl 32) or parts[at + 2].toLong(16)
        }.getOrNull()
    }

    /**
     * load refuses a title that is missing from either this map or MAIN_SIZES; prepare needs only
     * this map.
     */
    private val FORMATS = mapOf(
        0x0004000000055D00L to Format(256 * 1024, 1, 1, true),
        0x0004000000055E00L to Format(256 * 1024, 1, 1, true),
        0x000400000E4C3100L to Format(256 * 1024, 1, 1, true),
        0x000400000E4C3200L to Format(256 * 1024, 1, 1, true),
        0x000400000011C400L to Format(256 * 1024, 1, 1, true),
        0x000400000011C500L to Format(256 * 1024, 1, 1, true),
        0x0004000000164800L to Format(256 * 1024, 1, 1, true),
        0x0004000000175E00L to Format(256 * 1024, 1, 1, true),
    )

    /** The size of each title's main save. */
    private val MAIN_SIZES = mapOf(
        0x0004000000055D00L to 415232,
        0x0004000000055E00L to 415232,
        0x000400000E4C3100L to 415232,
        0x000400000E4C3200L to 415232,
        0x000400000011C400L to 483328,
        0x000400000011C500L to 483328,
        0x0004000000164800L to 441856,
        0x0004000000175E00L to 441856,
    )

    /** How many backups are kept per title. */
    private const val KEEP_BACKUPS = 10

    private const val TAG = "garromex/n3ds"
    private const val DIR_KEY = "n3ds_dir_override"
    private const val ZEROS = "00000000000000000000000000000000"

    /** Top-level folders that are not copied between save trees. */
    private val NOT_COPIED = setOf("shaders", "log")
}
