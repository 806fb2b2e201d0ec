package com.garromex.app.wii

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where the Wii keeps its files.
 *
 * ```
 * wii/
 *   Sys/              system data, copied from the APK's assets (internal storage)
 *   Sys.version       what `Sys/` was built from, to know when to re-copy it
 *   user/             the emulator's user-data folder
 *   garromex-backups copies of saves — see backupSave
 *   states/<gameId>/  resume.sav, the one resume state per game
 * ```
 *
 * Each title keeps its save inside `user/`, under
 * `Wii/title/00010000/<game>/data`.
 */
object WiiFiles {
    /**
     * Sys/ is always under internal storage (see sysDir), while root may be on external storage.
     */
    private const val TAG = "garromex/wii"
    private const val SYS_ASSETS = "dolphin/Sys"

    /**
     * Falls back to internal storage when there is no external files directory.
     */
    private fun root(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "wii")

    /** The user-data folder, created if missing. */
    fun userDir(context: Context): File = File(root(context), "user").also { it.mkdirs() }

    /** Backups of saves, one folder per game — see [backupSave]. */
    fun backupsDir(context: Context): File = File(root(context), "garromex-backups")

    /** A game's one resume state. */
    fun resumeState(context: Context, gameId: String): File =
        File(root(context), "states/$gameId/resume.sav")

    /** The digest [resumeState] was written against — see [noteResume]. */
    private fun resumeDigest(state: File): File = File(state.path + ".save")

    /**
     * Remembers the save's digest as of writing this resume state, so
     * [resumeMatches] can later tell whether the save has changed since.
     */
    fun noteResume(context: Context, gameId: String) {
        // The state must already be written, since writeText doesn't create the states/<gameId>
        // folder.
        resumeDigest(resumeState(context, gameId)).writeText(saveDigest(context, gameId))
    }

    fun resumeMatches(context: Context, gameId: String): Boolean {
        val state = resumeState(context, gameId)
        val noted = resumeDigest(state)
        // With no save at either time both sides are "none", so the state still matches.
        return state.isFile && noted.isFile &&
            noted.readText() == saveDigest(context, gameId)
    }

    /**
     * Sets a state whose save has moved on aside as `resume.replaced.sav`
     * rather than deleting it, replacing any earlier one set aside.
     */
    fun setResumeAside(context: Context, gameId: String) {
        val state = resumeState(context, gameId)
        if (!state.isFile) return
        val kept = File(state.parentFile, "resume.replaced.sav")
        // Cleared first so the rename has no existing file in its way.
        kept.delete()
        state.renameTo(kept)
        // The digest described this file and sat beside it; left behind, it
        // would read as referring to whatever gets written there next.
        resumeDigest(state).delete()
        Log.i(TAG, "resume state set aside: the save changed since ($gameId)")
    }

    /**
     * A key for the game's whole save directory, or "none" when it holds no
     * files.
     */
    fun saveDigest(context: Context, gameId: String): String {
        val dir = saveDir(context, gameId)
        return if (dir.isDirectory && dir.walkTopDown().any { it.isFile }) {
            digestOf(dir)
        } else {
            "none"
        }
    }

    /**
     * The extracted system data, re-copied from the assets when the app's
     * version or install time changes.
     */
    fun sysDir(context: Context): File {
        val dest = File(context.filesDir, "wii/Sys")
        val stamp = File(context.filesDir, "wii/Sys.version")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // lastUpdateTime changes on each install or update, so a build keeping the same
        // versionName still re-copies.
        val version = "${info.versionName}-${info.lastUpdateTime}"

        if (dest.isDirectory && stamp.isFile && stamp.readText() == version) return dest

        // The stamp is written only after a full copy, so an interrupted copy is redone on the
        // next call.
        dest.deleteRecursively()
        copyAssets(context, SYS_ASSETS, dest)
        stamp.writeText(version)
        return dest
    }

    private fun copyAssets(context: Context, path: String, to: File) {
        val children = context.assets.list(path).orEmpty()
        if (children.isEmpty()) {
            // No children: the asset API treats this path as a file.
            to.parentFile?.mkdirs()
            context.assets.open(path).use { input -> to.outputStream().use(input::copyTo) }
            return
        }
        to.mkdirs()
        for (child in children) copyAssets(context, "$path/$child", File(to, child))
    }

    /**
     * Copies the game's save into a timestamped folder under [backupsDir],
     * unless it matches the latest backup.
     */
    fun backupSave(context: Context, gameId: String) {
        val save = saveDir(context, gameId)
        if (!save.isDirectory || !save.walkTopDown().any { it.isFile }) return
        val root = File(backupsDir(context), gameId).apply { mkdirs() }

        // Skip when identical to the latest backup.
        val digest = digestOf(save)
        // yyyyMMdd-HHmmss names sort in time order, so the last one is the newest.
        val previous = root.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }
        if (previous.lastOrNull()?.let(::digestOf) == digest) return

        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            .format(Date())
        // Two backups within one second share a folder, the later copied over it.
        save.copyRecursively(File(root, stamp), overwrite = true)
        Log.i(TAG, "save backed up: $gameId/$stamp")

        // Keep only the newest KEEP backups.
        (previous + File(root, stamp)).dropLast(KEEP).forEach { it.deleteRecursively() }
    }

    private fun digestOf(dir: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // Sorting makes the digest independent of walk order. Hashing the path means a renamed
        // file changes it even with the same bytes.
        dir.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(dir).path }.forEach {
            digest.update(it.relativeTo(dir).path.toByteArray())
            digest.update(it.readBytes())
        }
        // 20 bytes as two hex digits each: 40 characters, never equal to "none".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private const val KEEP = 10

    /** `user/Wii/title/00010000/<game id>/data` — where Dolphin keeps the save. */
    fun saveDir(context: Context, gameId: String): File {
        // Hex of the ID's first four ASCII characters: "ABCD01" gives "41424344".
        val titleId = gameId.take(4).toByteArray(Charsets.US_ASCII)
            .joinToString("") { "%02x".format(it) }
        return File(userDir(context), "Wii/title/00010000/$titleId/data")
    }

}
