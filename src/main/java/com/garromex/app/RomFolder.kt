package com.garromex.app

import android.content.Context
import java.io.File

/**
 * The ROMs of the library: those in the linked ROM folders (played in place)
 * and those imported into the app's `roms` folder. A scan lists them into an
 * index, with each ROM's support verdict, which is kept until the ROM changes
 * or the verdicts are forgotten.
 */
object RomFolder {
    /** Extensions of the files taken as ROMs. */
    private val ROMS = setOf("gba", "gb", "gbc", "nds", "zip", "7z")

    private const val INDEX = "library-index.tsv"

    private class Entry(val size: Long, val modified: Long, val verdict: CompanionSupport.Verdict?)

    private fun index(context: Context) = File(context.filesDir, INDEX)

    /** The folder imported ROMs are kept in. */
    fun importedDir(context: Context): File = File(AppStorage.root(context), "roms")

    private fun isRom(f: File): Boolean =
        f.isFile && !f.name.startsWith(".") && !f.name.startsWith("._") &&
            f.extension.lowercase().let { it in ROMS || it in com.garromex.app.n3ds.N3dsCart.EXTENSIONS || it in com.garromex.app.wii.WiiDisc.EXTENSIONS }

    private fun romsIn(dir: File): List<File> =
        dir.walkTopDown().onEnter { !it.name.startsWith(".") }.filter(::isRom).toList()

    /** Every ROM file in the linked folders and the imported folder, hidden ones included. */
    fun allRomFiles(context: Context, prefs: Prefs): List<File> =
        (prefs.romsFolders.map(::File) + importedDir(context))
            .filter { it.isDirectory }
            .flatMap(::romsIn)
            .distinctBy { it.absolutePath }

    /** The ROMs the library lists: the last scan's, less the hidden ones (scanning first if none was made). */
    fun libraryRoms(context: Context, prefs: Prefs): List<File> {
        val listed = read(context).keys.map(::File).filter { it.isFile }
        val roms = if (!index(context).isFile) scan(context, prefs) else listed
        val hidden = prefs.hiddenRoms
        return roms.filter { it.absolutePath !in hidden }
    }

    /** Whether [rom] lies in one of the linked ROM folders. */
    fun isLinked(prefs: Prefs, rom: File): Boolean {
        val path = rom.absolutePath
        return prefs.romsFolders.any { folder ->
            val root = File(folder).absolutePath
            path.startsWith("$root/")
        }
    }

    /** Lists every ROM afresh into the index, working out the verdicts of new or changed ones. */
    fun scan(context: Context, prefs: Prefs): List<File> = update(context, allRomFiles(context, prefs), null)

    /** Brings the index up to date for the imported folder only. */
    fun checkImported(context: Context) {
        update(context, importedDir(context).takeIf { it.isDirectory }?.let(::romsIn).orEmpty(), importedDir(context))
    }

    /** Drops every recorded verdict, so the next scan works them out again. */
    @Synchronized
    fun forgetVerdicts(context: Context) {
        val old = read(context)
        write(context, old.mapValues { (_, e) -> Entry(e.size, e.modified, null) })
    }

    /**
     * Records [found] in the index. With [only], entries outside that folder are
     * kept as they were; otherwise the index becomes exactly [found].
     */
    @Synchronized
    private fun update(context: Context, found: List<File>, only: File?): List<File> {
        val old = read(context)
        val kept = if (only == null) emptyMap() else old.filterKeys { !it.startsWith(only.absolutePath + "/") }
        val fresh = found.associate { rom ->
            val was = old[rom.absolutePath]?.takeIf { it.size == rom.length() && it.modified == rom.lastModified() }
            val verdict = was?.verdict ?: runCatching { CompanionSupport.verdict(rom) }.getOrNull()
            rom.absolutePath to Entry(rom.length(), rom.lastModified(), verdict)
        }
        write(context, kept + fresh)
        return found
    }

    private fun read(context: Context): Map<String, Entry> = runCatching {
        index(context).readLines().mapNotNull { line ->
            val p = line.split('\t')
            if (p.size != 4) return@mapNotNull null
            p[0] to Entry(
                p[1].toLongOrNull() ?: return@mapNotNull null,
                p[2].toLongOrNull() ?: return@mapNotNull null,
                CompanionSupport.Verdict.entries.firstOrNull { it.name == p[3] },
            )
        }.toMap(LinkedHashMap())
    }.getOrDefault(emptyMap())

    private fun write(context: Context, entries: Map<String, Entry>) {
        val file = index(context)
        val tmp = File(file.path + ".tmp")
        runCatching {
            tmp.writeText(entries.entries.joinToString("") { (path, e) ->
                "$path\t${e.size}\t${e.modified}\t${e.verdict?.name.orEmpty()}\n"
            })
            tmp.renameTo(file)
        }
    }
}
