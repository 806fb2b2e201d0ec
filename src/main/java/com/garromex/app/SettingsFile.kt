/*
 * Bridges Android storage and SettingsFileStore, which holds the format and restore rules. Export
 * reads the private "garromex" preferences and the controls and files folders, encodes them as
 * text, and writes it to a Uri the user chose. Import reads a Uri up to a size cap, decodes it as
 * UTF-8, and hands it to the store with a callback that applies every preference edit through one
 * SharedPreferences commit. The store's result is then mapped onto this object's own Imported
 * type.
 */
package com.garromex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.activity.ComponentActivity

import com.garromex.app.companion.i18n.tr

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import okio.Path.Companion.toOkioPath

/**
 * Moving a GarroMex setup by hand: the Android side of the settings
 * file, while SettingsFileStore owns the file format.
 */
object SettingsFile {
    const val MIME = SettingsFileStore.MIME

    /**
     * Calendar months are zero-based, so +1 turns March (2) into 3 for the file name.
     */
    fun suggestedName(): String {
        val now = java.util.Calendar.getInstance()
        return SettingsBackup.fileName(
            now[java.util.Calendar.YEAR],
            now[java.util.Calendar.MONTH] + 1,
            now[java.util.Calendar.DAY_OF_MONTH],
        )
    }

    /**
     * Export, import and the key list all use this one private file, so they see the same keys.
     */
    private fun prefsFile(context: Context): SharedPreferences =
        context.getSharedPreferences("garromex", Context.MODE_PRIVATE)

    fun exportText(context: Context): String = SettingsFileStore.exportText(
        allPrefs = prefsFile(context).all,
        controlsDir = context.controlsDir,
        filesDir = context.filesDir.toOkioPath(),
        appVersion = "1.7.1-beta.2",
        exportedAt = System.currentTimeMillis(),
    )

    fun export(context: ComponentActivity, uri: Uri): Result<Unit> =
        runCatching {
            val text = exportText(context)
            // Mode "wt" truncates the target, so a shorter export leaves none of an older file's
            // bytes behind.
            val out = context.contentResolver.openOutputStream(uri, "wt")
                ?: error("can't write")
            // use closes the stream even when write throws, and runCatching turns that throw into
            // a failed Result.
            out.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }

    sealed interface Imported {
        data class Done(val settings: Int, val files: Int) : Imported
        data class Refused(val message: String) : Imported
    }

    /**
     * Read [uri] fully and restore it. A file that can't be read, or is
     * too big, is refused.
     */
    fun import(context: ComponentActivity, uri: Uri): Imported {
        val text = runCatching {
            // A null stream, an oversized file and a thrown exception all end in the same Refused
            // message.
            context.contentResolver.openInputStream(uri)?.use { input ->
                // Read one byte past the 8 MiB cap so a larger file is
                // refused rather than truncated.
                val max = 8388608
                // Asking for max + 1 bytes means a file of exactly 8 MiB passes and one byte more
                // is refused.
                val bytes = readNBytesCompat(input, max + 1)
                if (bytes.size > max) return@use null
                String(bytes, Charsets.UTF_8)
            } ?: return Imported.Refused(tr("Can't read that file"))
        }.getOrElse {
            return Imported.Refused(tr("Can't read that file"))
        }
        return importText(context, text)
    }

    /**
     * commit runs synchronously and returns a Boolean, which the store uses to decide whether any
     * files get written.
     */
    fun importText(context: Context, text: String): Imported =
        when (val imported = SettingsFileStore.importText(
            text = text,
            currentKeys = prefsFile(context).all.keys,
            controlsDir = context.controlsDir,
            filesDir = context.filesDir.toOkioPath(),
            folderExists = { File(it).isDirectory },
            commitPrefs = { edits ->
                val prefs = prefsFile(context)
                val editor = prefs.edit()
                for ((key, value) in edits) {
                    when (value) {
                        // A null value removes the key, and the store uses this to clear
                        // setup_requested.
                        null -> editor.remove(key)
                        is Boolean -> editor.putBoolean(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is String -> editor.putString(key, value)
                    }
                }
                editor.commit()
            },
        )) {
            is SettingsFileStore.Imported.Done ->
                Imported.Done(imported.settings, imported.files)
            is SettingsFileStore.Imported.Refused ->
                Imported.Refused(imported.message)
        }

    /** Relaunch the library in a fresh task and end the process. */
    fun restart(activity: ComponentActivity) {
        // CLEAR_TASK together with NEW_TASK drops the existing back stack, so the library becomes
        // the only activity.
        activity.startActivity(
            Intent(activity, LibraryActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                ),
        )
        // Every activity in the task is finished and then the process exits, so no in-memory state
        // from before the import survives.
        activity.finishAffinity()
        Runtime.getRuntime().exit(0)
    }

    /**
     * read may return fewer bytes than asked, so this loops until the limit or end of stream. For
     * a limit of 8388609 it reads 128 full 65536-byte chunks, then asks for only 1 byte.
     */
    private fun readNBytesCompat(input: InputStream, limit: Int): ByteArray {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (buf.size() < limit) {
            val want = minOf(chunk.size, limit - buf.size())
            val read = input.read(chunk, 0, want)
            if (read < 0) break
            buf.write(chunk, 0, read)
        }
        return buf.toByteArray()
    }
}
