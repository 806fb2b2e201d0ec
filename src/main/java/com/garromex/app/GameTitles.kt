package com.garromex.app

import android.content.Context
import com.garromex.app.companion.data.RetailDumps
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.wii.WiiDisc
import java.io.File
import java.security.MessageDigest

/**
 * The titles the library shows. [identify] reads each ROM's header and
 * SHA-1 once and records what it found (platform, digest, recognised title)
 * in the app's files, keyed by path, size and modification time; the labels
 * are made from that record and the file name.
 */
object GameTitles {
    /** Every known title by SHA-1. */
    val BY_SHA1: Map<String, String> get() = GameTitleCatalog.BY_SHA1

    /** Whether a digest is a retail dump or retail port the flow supports. */
    fun isRetail(sha1: String): Boolean = GameTitleCatalog.isRetail(sha1)

    /** What [identify] recorded for one ROM. */
    private class Known(val size: Long, val modified: Long, val sha1: String, val platform: RomCategory?, val title: String?)

    private const val STORE = "game-titles.tsv"
    private var loaded: MutableMap<String, Known>? = null

    private fun store(context: Context) = File(context.filesDir, STORE)

    @Synchronized
    private fun known(context: Context): MutableMap<String, Known> = loaded ?: HashMap<String, Known>().also { map ->
        // Lines: path, size, modified, sha1, platform, title (tab-separated); a bad line is skipped.
        runCatching {
            store(context).takeIf { it.isFile }?.readLines()?.forEach { line ->
                val p = line.split('\t')
                if (p.size != 6) return@forEach
                map[p[0]] = Known(
                    p[1].toLongOrNull() ?: return@forEach, p[2].toLongOrNull() ?: return@forEach, p[3],
                    RomCategory.entries.firstOrNull { it.name == p[4] }, p[5].ifEmpty { null },
                )
            }
        }
        loaded = map
    }

    @Synchronized
    private fun record(context: Context, rom: File): Known? =
        known(context)[rom.absolutePath]?.takeIf { it.size == rom.length() && it.modified == rom.lastModified() }

    /** The recognised title of [rom], once identified. */
    fun title(context: Context, rom: File): String? = record(context, rom)?.title

    /** The platform [identify] found for [rom], or null before it ran. */
    fun platform(context: Context, rom: File): RomCategory? = record(context, rom)?.platform

    /**
     * The platform of [rom] from its extension and header; a Game Boy Advance
     * ROM whose digest ([sha1], asked only then) is a known hack counts as [RomCategory.HACK].
     */
    fun platformOf(rom: File, sha1: () -> String?): RomCategory {
        val ext = rom.extension.lowercase()
        if (ext in N3dsCart.EXTENSIONS) return RomCategory.N3DS
        if (ext in WiiDisc.EXTENSIONS) return RomCategory.WII
        return when (RomPatcher.platformOf(rom)) {
            RomPatcher.Platform.GB -> RomCategory.GB
            RomPatcher.Platform.GBC -> RomCategory.GBC
            RomPatcher.Platform.NDS -> RomCategory.NDS
            RomPatcher.Platform.GBA ->
                if (sha1()?.let(GameTitleCatalog::knownHack) == true) RomCategory.HACK else RomCategory.GBA
        }
    }

    /** SHA-1 of the ROM as [RomArchive] opens it, in lowercase hex. */
    private fun sha1Of(rom: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        RomArchive.open(rom).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The title of a ROM from its digest; a Game Boy Advance ROM not known by
     * digest is matched by its header's code and revision against the known
     * modified retail dumps.
     */
    private fun recognise(rom: File, sha1: String, platform: RomCategory): String? {
        BY_SHA1[sha1]?.let { return it }
        if (platform != RomCategory.GBA) return null
        val head = RomArchive.readAt(rom, 0xACL, 0x11) ?: return null
        if (head.size < 0x11) return null
        val code = String(head, 0, 4, Charsets.US_ASCII)
        val rev = head[0x10].toInt() and 0xFF
        val size = RomArchive.romSize(rom)
        val read = { offset: Long, length: Int -> RomArchive.readAt(rom, offset, length) }
        return RetailDumps.match(code, rev, size, read)?.let { retail -> BY_SHA1[retail] }
    }

    /**
     * Identifies [files]: each one not yet identified in its present version
     * is hashed and its header read. True when a new record was made.
     */
    fun identify(context: Context, files: List<File>): Boolean {
        var changed = false
        for (rom in files) {
            if (!rom.isFile || record(context, rom) != null) continue
            val found = runCatching {
                val sha1 = sha1Of(rom)
                val platform = platformOf(rom) { sha1 }
                Known(rom.length(), rom.lastModified(), sha1, platform,
                    recognise(rom, sha1, if (platform == RomCategory.HACK) RomCategory.GBA else platform))
            }.getOrNull() ?: continue
            synchronized(this) { known(context)[rom.absolutePath] = found }
            changed = true
        }
        if (changed) save(context)
        return changed
    }

    @Synchronized
    private fun save(context: Context) {
        val file = store(context)
        val tmp = File(file.path + ".tmp")
        runCatching {
            tmp.writeText(known(context).entries.joinToString("") { (path, k) ->
                "$path\t${k.size}\t${k.modified}\t${k.sha1}\t${k.platform?.name.orEmpty()}\t${k.title.orEmpty().replace('\t', ' ')}\n"
            })
            tmp.renameTo(file)
        }
    }

    /** The label of [rom] with no rename: its recognised title, else its tidied file name. */
    fun defaultLabel(context: Context, rom: File): String =
        GameTitleCatalog.shown(
            GameTitleCatalog.label(fileName = { romFileStem(rom.name) }, recognized = { title(context, rom) }),
            GameTitleCatalog.seedIn(rom.name),
        )

    /** The label the library shows for [rom]: the user's rename, else [defaultLabel]. */
    fun label(context: Context, prefs: Prefs, rom: File): String =
        GameTitleCatalog.shown(
            GameTitleCatalog.label(
                fileName = { romFileStem(rom.name) },
                rename = prefs.romDisplayName(rom),
                recognized = { title(context, rom) },
            ),
            GameTitleCatalog.seedIn(rom.name),
        )

    /** Whether [rom] is a randomized game: so recognised, or with a seed in its file name. */
    fun isRandomized(context: Context, rom: File): Boolean =
        GameTitleCatalog.isRandomizedTitle(title(context, rom)) || GameTitleCatalog.seedIn(rom.name) != null
}
