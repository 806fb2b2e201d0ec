package com.garromex.app.companion

import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.data.isDirectory
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.lastModified
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.readText
import okio.FileSystem
import okio.Path

/**
 * Reads and tidies save states, grouped by game directory.
 */
object SharedStatesBrowser {
    const val SLOT_MIN = 0
    const val SLOT_MAX = 9

    /**
     * Slot numbers given to the resume and battle-retry files, which have no
     * numbered slot of their own.
     */
    const val RESUME = -1
    const val RETRY = -2

    /** File in a game's directory that may hold a remembered display name. */
    const val NAME_FILE = "name.txt"

    /**
     * One state file: its slot, when it was last written, its size, and the
     * PNG screenshot beside it when present.
     */
    data class StateEntry(
        val slot: Int,
        val file: Path,
        val thumb: Path?,
        val savedAt: Long,
        val bytes: Long,
    )

    /**
     * One game directory. [key] is the directory's eight-hex name; [name] is
     * only known when a label or a remembered name is available.
     */
    data class GameStates(
        val key: String,
        val dir: Path,
        val name: String?,
        val romPath: String?,
        val states: List<StateEntry>,
        val bytes: Long,
    ) {
        /**
         * Zero when there are no states.
         */
        val newest: Long get() = states.maxOfOrNull { it.savedAt } ?: 0L

        /** Thumbnail of the newest state that has one; the earlier entry wins ties. */
        val cover: Path?
            get() = states.filter { it.thumb != null }.maxByOrNull { it.savedAt }?.thumb
    }

    /** A game's directory is named by eight lowercase hex digits. */
    private val GAME_DIR = Regex("[0-9a-f]{8}")

    /**
     * The whole name must match, so "0A1B2C3D" or a nine-digit name is not a game directory.
     */
    fun isGameDir(name: String) = GAME_DIR.matches(name)

    /**
     * Scans [root] for game directories holding states, newest first. The
     * display name comes from [label] applied to the entry in [libraryByKey],
     * falling back to a non-empty name stored in [NAME_FILE].
     */
    fun list(
        root: Path,
        libraryByKey: Map<String, String>,
        label: (String) -> String?,
    ): List<GameStates> =
        root.listFiles()
            .filter { it.isDirectory && isGameDir(it.name) }
            .mapNotNull { dir ->
                val states = statesIn(dir)
                if (states.isEmpty()) return@mapNotNull null
                val romPath = libraryByKey[dir.name]
                // Any read failure yields null, so the name file only ever acts as a fallback.
                val remembered =
                    runCatching { dir.resolve(NAME_FILE).takeIf { it.isFile }?.readText()?.trim() }
                        .getOrNull()
                GameStates(
                    key = dir.name,
                    dir = dir,
                    name = romPath?.let(label) ?: remembered?.ifEmpty { null },
                    romPath = romPath,
                    states = states,
                    bytes = dirSize(dir),
                )
            }
            .sortedByDescending { it.newest }

    private fun statesIn(
        dir: Path,
        slot: Int,
        fileName: String,
    ): StateEntry? {
        val file = dir.resolve(fileName)
        // An empty file counts as no state, so a directory holding only empty files is dropped
        // from the list.
        if (!file.isFile || file.length == 0L) return null
        // The screenshot sits beside the state with ".png" appended, e.g. "ss3" pairs with
        // "ss3.png".
        val thumb = dir.resolve("$fileName.png").takeIf { it.isFile }
        return StateEntry(slot, file, thumb, file.lastModified, file.length)
    }

    /**
     * Order is resume, then ss0 through ss9, then battle_retry; cover tie-breaks rely on it.
     */
    fun statesIn(dir: Path): List<StateEntry> =
        listOfNotNull(statesIn(dir, RESUME, "resume")) +
            (SLOT_MIN..SLOT_MAX).mapNotNull { statesIn(dir, it, "ss$it") } +
            listOfNotNull(statesIn(dir, RETRY, "battle_retry"))

    /** Removes one state together with its sidecar files. */
    fun delete(
        game: GameStates,
        state: StateEntry,
        sidecars: List<String> = listOf(".ra"),
    ) {
        StateFiles(game.dir, sidecars).removeState(state.file)
    }

    /** Deletes a game's whole state directory; failures are ignored. */
    fun deleteGame(game: GameStates) {
        // A failure partway can leave some files behind.
        runCatching { FileSystem.SYSTEM.deleteRecursively(game.dir) }
    }

    /**
     * Counts every file under the directory, including thumbnails, sidecars and the name file, not
     * just states.
     */
    private fun dirSize(dir: Path): Long = dir.listFiles().sumOf { if (it.isDirectory) dirSize(it) else it.length }
}
