package com.garromex.app

import android.content.Context
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Lists and manages the save states kept under a states root, using
 * plain java.io.
 *
 * A [Game] is one folder: its key (the folder name) plus its slots. A
 * folder counts as a game only when [SaveStates.isGameDir] accepts its
 * name and it holds at least one non-empty slot file.
 */
object StatesBrowser {
    /**
     * Negative so they never collide with the 0-9 numbered slots.
     */
    const val RESUME = -1
    const val RETRY = -2

    data class Game(
        val key: String,
        val dir: File,
        val name: String?,
        /** The library ROM whose cached CRC32 matches the key; null when
         *  no library ROM matches. See [libraryKeys]. */
        val rom: File?,
        val states: List<State>,
        val bytes: Long,
    ) {
        val newest: Long get() = states.maxOfOrNull { it.savedAt } ?: 0
        // Thumbnail of the newest state that has one.
        val cover: File? get() = states.filter { it.thumb != null }
            .maxByOrNull { it.savedAt }?.thumb
    }

    // Slot numbers, not array indexes: -1 = resume, 0-9 = ss0-ss9,
    // -2 = battle_retry.
    data class State(
        val slot: Int,
        val file: File,
        val thumb: File?,
        val savedAt: Long,
        val bytes: Long,
    )

    /**
     * Library ROMs keyed by their cached CRC32 as eight hex digits; ROMs
     * with no cached CRC are left out.
     */
    fun libraryKeys(context: Context, prefs: Prefs): Map<String, File> =
        RomFolder.libraryRoms(context, prefs).mapNotNull { rom ->
            RomCrcs.cached(context, rom)?.let { "%08x".format(it) to rom }
        }.toMap()

    /**
     * [root]'s game folders, newest states first. A folder whose key is in
     * [library] is named by [label] applied to that ROM; otherwise by the
     * folder's game.txt, if present and not empty.
     */
    fun list(
        root: File,
        library: Map<String, File>,
        label: (File) -> String?,
    ): List<Game> {
        // A missing or unreadable root lists nothing.
        val dirs = (root.listFiles() ?: emptyArray()).filter {
            it.isDirectory && SaveStates.isGameDir(it.name)
        }
        return dirs.mapNotNull { dir ->
            val states = statesIn(dir).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val rom = library[dir.name]
            // An unreadable game.txt gives a null name instead of failing the listing.
            val saved = runCatching {
                File(dir, "game.txt").takeIf { it.isFile }?.readText()?.trim()
            }.getOrNull()
            Game(
                key = dir.name,
                dir = dir,
                name = rom?.let(label) ?: saved?.takeIf { it.isNotEmpty() },
                rom = rom,
                states = states,
                bytes = dir.walkTopDown()
                    .filter { it.isFile }.sumOf { it.length() },
            )
        }.sortedByDescending { it.newest }
    }

    fun statesIn(dir: File): List<State> {
        fun one(slot: Int, base: String): State? {
            val file = File(dir, base)
            // An empty slot file counts as no state.
            if (!file.isFile || file.length() == 0L) return null
            val thumb = File(dir, "$base.png").takeIf { it.isFile }
            return State(slot, file, thumb, file.lastModified(), file.length())
        }
        // Order is resume, ss0 to ss9, then battle_retry.
        return listOfNotNull(one(RESUME, "resume")) +
            (0..9).mapNotNull { one(it, "ss$it") } +
            listOfNotNull(one(RETRY, "battle_retry"))
    }

    /** Removes one slot through the game's [SaveStates] files. */
    fun delete(game: Game, state: State) {
        // Without a parent folder nothing is deleted.
        val root = game.dir.parentFile ?: return
        SaveStates(root, game.key).files.removeState(state.file.toOkioPath())
    }

    fun deleteGame(game: Game) {
        game.dir.deleteRecursively()
    }

    data class Moved(val games: Int, val files: Int, val failed: Int)

    /**
     * Moves [from]'s game folders into [to], copy-then-verify-then-delete
     * per file. Files already present at [to] with an equal-or-newer
     * mtime are kept as they are and the source is still removed. Run off
     * the UI thread: states can be large.
     */
    fun move(
        from: File,
        to: File,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Moved {
        // Without this guard each target would be its own source: no copy happens, then
        // file.delete() removes every state.
        if (from.canonicalPath == to.canonicalPath) return Moved(0, 0, 0)
        val games = (from.listFiles() ?: emptyArray())
            .filter { it.isDirectory && SaveStates.isGameDir(it.name) }
        val files = games.flatMap { game ->
            game.walkTopDown().filter { it.isFile }.map { game to it }
        }
        var moved = 0
        var failed = 0
        files.forEachIndexed { i, (game, file) ->
            val target = File(File(to, game.name), file.relativeTo(game).path)
            val ok = runCatching {
                // Copies only when the target is missing or older; otherwise the existing target
                // wins and the source is still deleted below.
                if (!target.isFile || target.lastModified() < file.lastModified()) {
                    target.parentFile?.mkdirs()
                    // Staged under a temp name: a copy that dies mid-file
                    // must not leave a half-copy at the real target.
                    val staging = File(target.path + ".moving")
                    file.copyTo(staging, overwrite = true)
                    // A failed check throws inside runCatching, so the file counts as failed and
                    // its source is kept.
                    check(staging.length() == file.length()) {
                        staging.delete()
                        "short copy"
                    }
                    // Cleared first so the rename never has to replace an existing file.
                    if (target.exists()) target.delete()
                    check(staging.renameTo(target))
                    // Carries the source mtime over, so a rerun sees the target as equal, not
                    // older, and skips it.
                    target.setLastModified(file.lastModified())
                }
                // delete() returning false does not throw, so an undeleted source still counts as
                // moved.
                file.delete()
            }.isSuccess
            if (ok) moved++ else failed++
            progress(i + 1, files.size)
        }
        // Remove the emptied source folders; non-empty ones stay.
        games.forEach { game ->
            game.walkBottomUp().filter { it.isDirectory }.forEach { it.delete() }
        }
        // games counts every folder found, including ones with failed files.
        return Moved(games.size, moved, failed)
    }

}
