package com.garromex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.CRC32

/**
 * Desktop (RGSS) game support through the mkxp-z libretro core.
 *
 * Layout under [root]:
 *   cores/mkxp-z_libretro_android.so   optional drop-in core
 *   games/<folder>/Game.ini            a game, directly or one folder deeper
 *   saves/mkxp-z/Saves/<game>/…        the core's save folders
 *   states/<game>.resume.gz, .quick.gz state files per game
 */
object PcGames {

    private const val TAG = "garromex/pc"

    private const val BACKUPS_KEPT = 10

    /** Filename of the libretro core, looked up in [coresDir] and in `filesDir/pc/`. */
    const val CORE_NAME = "mkxp-z_libretro_android.so"

    /** The preload script that gets the wide-view aspect baked in. */
    const val WIDE_PRELOAD = "garromex_wide.rb"

    fun root(context: Context): File = File(AppStorage.root(context), "pc")
    fun coresDir(context: Context) = File(root(context), "cores")
    fun gamesDir(context: Context) = File(root(context), "games")
    fun saveDir(context: Context) = File(root(context), "saves")
    /** mkxp-z's system directory; the preload scripts are installed below it. */
    private fun systemDir(context: Context) = File(context.filesDir, "pc/system")

    class Game(val ini: File, val title: String)

    /** Normalized titles (lowercase letters and digits only) mapped to their display names. */
    private val KNOWN_TITLES = mapOf(
        "infinitefusion" to "Pokemon Infinite Fusion",
    )

    fun list(context: Context): List<Game> {
        val games = gamesDir(context).apply { mkdirs() }.listFiles()
            ?.filter { it.isDirectory } ?: emptyList()
        // A Game.ini directly in the folder is preferred. Otherwise the first subfolder in listing
        // order that holds one is used, and folders with none are skipped.
        return games.mapNotNull { dir ->
            (File(dir, "Game.ini").takeIf(File::isFile)
                ?: dir.listFiles()?.filter(File::isDirectory)
                    ?.map { File(it, "Game.ini") }?.firstOrNull(File::isFile))
                ?.let { ini -> Game(ini, displayTitle(titleOf(ini) ?: dir.name)) }
        }.sortedBy { it.title.lowercase() }
    }

    /** Known titles replaced by their display name; everything else returned unchanged. */
    fun displayTitle(title: String): String {
        // For example, "Infinite Fusion" and "infinite-fusion" both become "infinitefusion".
        val key = title.lowercase().filter { it.isLetterOrDigit() }
        return KNOWN_TITLES[key] ?: title
    }

    /** The `Title=` value from Game.ini, or null when it is missing, empty or unreadable. */
    fun titleOf(ini: File): String? = runCatching {
        // The first Title= line wins, and only the first '=' splits it, so "Title=A=B" gives
        // "A=B".
        ini.readLines(Charsets.UTF_8)
            .firstOrNull { it.trim().startsWith("Title=", ignoreCase = true) }
            ?.substringAfter('=')?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /** Whether a core exists in the drop-in folder or at the installed location. */
    fun hasOwnCore(context: Context): Boolean =
        File(coresDir(context), CORE_NAME).isFile || File(context.filesDir, "pc/$CORE_NAME").isFile

    /**
     * Returns the core to load: a drop-in core from [coresDir], copied to `filesDir/pc/` when that
     * copy is missing or outdated; otherwise an existing installed copy; otherwise the ready
     * `pc-core` pack. Null when none is available.
     */
    fun installCore(context: Context): File? {
        val dropin = coresDir(context).also { it.mkdirs() }
        val source = File(dropin, CORE_NAME)
        val target = File(context.filesDir, "pc/$CORE_NAME")
        if (!source.isFile) {
            // Without a drop-in, an installed copy wins over the pc-core pack.
            if (target.isFile) return target
            val pack = NativePacks.pack(context, "pc-core")
                ?.takeIf { NativePacks.ready(context, it) } ?: return null
            return NativePacks.file(context, pack)
        }
        // Same length and not older than the drop-in means the installed copy is reused. Any other
        // case copies the drop-in again.
        if (target.isFile && target.length() == source.length() && target.lastModified() >= source.lastModified()) {
            return target
        }
        target.parentFile?.mkdirs()
        // Copying to a side file and then renaming keeps a half-written core from ever sitting
        // under the real name.
        val tmp = File(target.path + ".tmp")
        source.copyTo(tmp, overwrite = true)
        if (!tmp.renameTo(target)) return null
        Log.i(TAG, "core installed: ${target.length()} bytes")
        return target
    }

    /**
     * Copies the `.rb` scripts from the `pc_preload` assets into the preload folder below
     * [systemDir]. [WIDE_PRELOAD] is written with [wideAspect] baked in, or removed when it is
     * null. Returns the system directory.
     */
    fun installPreloads(context: Context, wideAspect: Float? = null): File {
        val system = systemDir(context)
        val preloadDir = File(system, "mkxp-z/Scripts/Preload").apply { mkdirs() }
        val names = context.assets.list("pc_preload")?.filter { it.endsWith(".rb") } ?: emptyList()
        for (name in names) {
            val target = File(preloadDir, name)
            if (name == WIDE_PRELOAD) {
                if (wideAspect == null) {
                    // Removing the script keeps an earlier wide aspect from still applying.
                    target.delete()
                } else {
                    val script = context.assets.open("pc_preload/$name").use {
                        String(it.readBytes(), Charsets.UTF_8)
                    }
                    target.writeText(wideScript(script, wideAspect))
                }
                continue
            }
            // The other scripts are overwritten on every call.
            context.assets.open("pc_preload/$name").use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
        return system
    }

    /** Fills the template's first `ASPECT = nil` slot with [aspect]. */
    fun wideScript(source: String, aspect: Float): String {
        // (?m) lets ^ match at every line start, and \b stops "nil" from matching a longer word.
        // $1 keeps the original indentation.
        val slot = Regex("""(?m)^(\s*ASPECT\s*=\s*)nil\b""")
        // Locale.US always gives a '.' decimal point. For example, 1.7777778 is written as 1.7778.
        return slot.replaceFirst(source, "$1${"%.4f".format(Locale.US, aspect)}")
    }

    /**
     * The aspect to bake into the wide preload, capped at 2.3333333; null when [expand] is off,
     * the size is unknown, or the panel is not wider than 1.3533334.
     */
    fun wideAspectFor(expand: Boolean, w: Int, h: Int): Float? =
        if (!expand || w <= 0 || h <= 0) null
        else (Math.max(w, h).toFloat() / minOf(w, h))
            .takeIf { it > 1.3533334f }
            ?.coerceAtMost(2.3333333f)

    /**
     * Copies every game save folder (mkxp-z Saves/<game>/) into a timestamped backup unless it
     * matches the newest backup, keeping the most recent [BACKUPS_KEPT] backups per game.
     * Stops at the first failure and returns false then.
     */
    fun backupSaves(context: Context): Boolean {
        val sources = File(saveDir(context), "mkxp-z/Saves").listFiles()
            ?.filter { it.isDirectory } ?: emptyList()
        // One stamp is shared by every game backed up in this call.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // all() stops at the first game that fails, so the games after it are not backed up in
        // this run.
        return sources.all { source ->
            runCatching {
                val backupRoot = File(saveDir(context), "garromex-backups/mkxp-z/${source.name}")
                    .apply { mkdirs() }
                // The stamps are fixed-width yyyyMMdd-HHmmss, so sorting by name puts the backups
                // in time order and the last one is the newest.
                val survivors = backupRoot.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }
                    ?: emptyList()
                // Runs only when the newest backup differs or there is none yet (null counts as
                // different), and the game folder is not empty. Unchanged saves never add a
                // backup.
                if (survivors.lastOrNull()?.let { sameFiles(source, it) } != true &&
                    source.listFiles()?.isNotEmpty() == true
                ) {
                    // Copied under a hidden name and renamed only once the copy is complete.
                    val stagingDir = File(backupRoot, ".$stamp.tmp")
                    source.copyRecursively(stagingDir, overwrite = true)
                    // A failed rename throws here. The runCatching below turns that into false for
                    // this game.
                    check(stagingDir.renameTo(File(backupRoot, stamp)))
                    // Drop the oldest backups beyond the kept count.
                    (survivors + File(backupRoot, stamp))
                        .sortedBy { it.name }.dropLast(BACKUPS_KEPT).forEach { it.deleteRecursively() }
                }
                true
            }.getOrElse {
                Log.w(TAG, "save backup of ${source.name} failed", it)
                false
            }
        }
    }

    /** The resume-state file for the game of [ini]; its folder is created. */
    fun resumeState(context: Context, ini: File): File {
        val root = root(context)
        // States are keyed by the folder holding Game.ini. "game" is used only when the ini has no
        // parent.
        val gameDir = ini.parentFile?.name ?: "game"
        val f = File(root, "states/$gameDir.resume.gz")
        f.parentFile?.mkdirs()
        return f
    }

    /** The JSON sidecar beside a state file. */
    fun sidecarFor(state: File): File = File(state.path + ".json")

    /** The quick-state file for the game of [ini]; its folder is created. */
    fun quickState(context: Context, ini: File): File {
        val root = root(context)
        val gameDir = ini.parentFile?.name ?: "game"
        return File(root, "states/$gameDir.quick.gz").also { it.parentFile?.mkdirs() }
    }

    /**
     * CRC32 over every save file's relative path, length and bytes, in path order, as eight hex
     * digits. A file that can't be read contributes only its path and length.
     */
    fun savesFingerprint(context: Context): String {
        val dir = File(saveDir(context), "mkxp-z/Saves")
        val crc = CRC32()
        // Sorting by relative path makes the result independent of the order in which the tree is
        // walked. With no files the result is "00000000".
        dir.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(dir).path }.forEach { f ->
            crc.update(f.relativeTo(dir).path.toByteArray())
            crc.update(f.length().toString().toByteArray())
            runCatching {
                f.inputStream().use { ins ->
                    val chunk = ByteArray(65536)
                    while (true) {
                        // read() returns -1 at the end. A 0 is also treated as the end.
                        val n = ins.read(chunk)
                        if (n <= 0) break
                        crc.update(chunk, 0, n)
                    }
                }
            }
        }
        return "%08x".format(crc.value)
    }

    /** True when both trees hold the same relative file paths with identical contents. */
    private fun sameFiles(a: File, b: File): Boolean {
        val fa = a.walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(a).path }
        val fb = b.walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(b).path }
        // The keys are compared first, so getValue always finds a match.
        return fa.keys == fb.keys && fa.all { (k, f) ->
            fb.getValue(k).let { g -> f.length() == g.length() && f.readBytes().contentEquals(g.readBytes()) }
        }
    }
}
