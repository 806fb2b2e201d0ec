package com.garromex.app

import com.garromex.app.cheats.CheatStore
import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeTextAtomically
import com.garromex.app.companion.i18n.tr

import kotlin.time.Clock

import okio.Path

/**
 * The single list of what a GarroMex setup carries:
 * - `Library` — the app's settings: every shared-preferences entry
 * - `Controls` — `controls.properties`, `hotkeys.properties`
 * - `Cheats` — every text file in the cheats folder
 */
object SettingsFileStore {
    const val MIME = "application/json"

    /** Output of a settings import. */
    sealed interface Imported {
        data class Done(val settings: Int, val files: Int) : Imported
        data class Refused(val message: String) : Imported
    }

    /**
     * Every text file worth carrying, keyed by its relative name.
     */
    fun textFiles(controlsDir: Path, filesDir: Path): Map<String, Path> {
        val out = mutableMapOf<String, Path>()
        // Both control files are listed even when missing. Export skips missing ones, and import
        // uses these paths as write targets.
        out["controls.properties"] =
            controlsDir.resolve("controls.properties")
        out["hotkeys.properties"] =
            controlsDir.resolve("hotkeys.properties")
        // Only direct files of the cheats folder are listed, keyed "cheats/<name>". Subfolders
        // aren't walked.
        CheatStore.dir(filesDir).listFiles()
            .filter { it.isFile }
            .forEach { out["cheats/${it.name}"] = it }
        // Only the files SettingsBackup allows.
        return out.filterKeys(SettingsBackup::fileAllowed)
    }

    /**
     * Gather the whole setup and encode it. [allPrefs] is the settings
     * container's raw contents.
     */
    fun exportText(
        allPrefs: Map<String, Any?>,
        controlsDir: Path,
        filesDir: Path,
        appVersion: String,
        exportedAt: Long = Clock.System.now().toEpochMilliseconds(),
    ): String {
        // Missing files are dropped. So are files of 8 MiB or more; the comparison is strict.
        val read = textFiles(controlsDir, filesDir).filterValues { p ->
            // Size-capped at 8 MiB before reading.
            p.isFile && p.length < 8388608L
        }
        val files = buildMap<String, String> {
            for ((k, p) in read) put(k, p.readText())
        }
        return SettingsBackup.encode(
            prefs = allPrefs,
            files = files,
            appVersion = appVersion,
            exportedAt = exportedAt,
        )
    }

    /**
     * Decode and restore. The preferences go through one [commitPrefs]
     * call, then the carried text files are written. [folderExists] is
     * handed on to SettingsBackup.restoreEdits.
     */
    fun importText(
        text: String,
        currentKeys: Set<String>,
        controlsDir: Path,
        filesDir: Path,
        folderExists: (String) -> Boolean = { false },
        commitPrefs: (Map<String, Any?>) -> Boolean,
    ): Imported {
        val backup = try {
            SettingsBackup.decode(text)
        } catch (e: SettingsBackup.NotSettings) {
            return Imported.Refused(
                when (e.refusal) {
                    SettingsBackup.Refusal.NEWER_APP ->
                        tr("That settings file is from a newer GarroMex: update the app first")
                    SettingsBackup.Refusal.NOT_SETTINGS ->
                        tr("That isn't a GarroMex settings file")
                },
            )
        }
        // Mark setup as done and clear any pending setup request in the
        // same commit as the restored preferences.
        val edits = SettingsBackup.restoreEdits(currentKeys, backup, folderExists)
            .toMutableMap()
        edits["setup_done"] = true
        // One commit for everything the file described. If it fails,
        // nothing else is written.
        edits["setup_requested"] = null
        if (!commitPrefs(edits)) {
            return Imported.Refused(tr("Can't write the settings"))
        }
        var files = 0
        val targets = textFiles(controlsDir, filesDir)
        val cheatsDir = CheatStore.dir(filesDir)
        for ((key, content) in backup.files) {
            // A cheat key with no file on this device is resolved inside the cheats folder. Keys
            // whose normalized path leaves that folder, such as "cheats/../x", are skipped, as is
            // any other unknown key.
            val target = targets[key]
                ?: if (key.startsWith("cheats/")) {
                    cheatsDir.resolve(key.removePrefix("cheats/"), normalize = true)
                        .takeIf { isInside(cheatsDir, it) }
                        ?: continue
                } else {
                    continue
                }
            // Per file: a failed write skips that file and isn't counted.
            if (runCatching {
                    // The cheats folder may not exist yet on a fresh install.
                    target.parent?.mkdirs()
                    target.writeTextAtomically(content)
                }.isSuccess
            ) {
                files++
            }
        }
        // Control files the backup doesn't carry are removed. A failed
        // delete is not a failed import.
        for (name in listOf("controls.properties", "hotkeys.properties")) {
            // A backup without a control file means the defaults, so any local copy is removed.
            if (name !in backup.files) {
                runCatching { targets[name]?.delete() }
            }
        }
        // The settings count is what the file carried. It excludes setup_done and setup_requested.
        return Imported.Done(settings = backup.prefs.size, files = files)
    }

    /**
     * Strictly inside: [base] itself doesn't count. With base /f/cheats, /f/cheats/a.txt has
     * segments [f, cheats, a.txt] and passes, while /f/cheats/../x normalizes to /f/x and fails.
     * Comparing roots keeps a relative path from matching an absolute one.
     */
    private fun isInside(base: Path, child: Path): Boolean {
        val b = base.normalized()
        val c = child.normalized()
        return c.root == b.root &&
            c.segments.size > b.segments.size &&
            c.segments.subList(0, b.segments.size) == b.segments
    }
}
