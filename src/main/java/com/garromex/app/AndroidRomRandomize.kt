package com.garromex.app

import android.content.Context
import com.garromex.app.companion.data.DsRandomizer
import com.garromex.app.companion.data.GbRandomizer
import com.garromex.app.companion.data.RomRandomizer
import com.garromex.app.companion.ui.RomRandomizeFlow
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Adapter between [RomRandomizeFlow] and the randomize+write pipeline.
 */
object AndroidRomRandomize {
    /**
     * Prefs is read through a lambda so each call sees the current values.
     */
    fun flow(
        context: Context,
        prefs: () -> Prefs,
        /** Called with each newly written ROM. */
        onAdded: (File) -> Unit,
    ): RomRandomizeFlow {
        // Lazy, so the imported folder is only resolved once a ROM is actually made.
        val romsDir = lazy { RomFolder.importedDir(context) }
        return RomRandomizeFlow(
            { progress -> find(context, prefs(), progress) },
            { b, opts, seed, progress -> make(context, prefs(), romsDir.value, b, opts, seed, progress) },
            { prefs().randomizeLast },
            { prefs().randomizeLast = it },
            { onAdded(File(it.path)) },
        )
    }

    /**
     * Scans the library for stock base ROMs of the supported GBA, DS and Game Boy games.
     */
    private fun find(context: Context, prefs: Prefs, progress: (Float) -> Unit): List<RomRandomizeFlow.Base> {
        val files: List<File> = RomFolder.allRomFiles(context, prefs)

        // GBA candidates: 8..16 MB with a known game code and revision in the header.
        val gba = files.filter { f ->
            val n = runCatching { RomArchive.romSize(f) }.getOrDefault(-1L)
            // 0x800000..0x1000000 is 8 MiB to 16 MiB inclusive; the -1 returned when the size
            // can't be read falls outside the range.
            n in 0x800000L..0x1000000L &&
                RomArchive.readAt(f, 172L, 17)?.let { h ->
                    RomRandomizer.GAMES.any {
                        // `and` binds tighter than `==`, so the header byte is masked to 0..255
                        // before it is compared with the revision.
                        String(h, 0, 4, Charsets.US_ASCII) == it.code && h[16].toInt() and 0xFF == it.rev
                    }
                } == true
        }

        // DS candidates: an .nds file (or archive entry) with a known game code and revision.
        val ds = files.filter { f ->
            val isArchive = RomArchive.isArchive(f)
            val isDs = if (isArchive) RomArchive.romEntry(f)?.extension == "nds" else f.extension.equals("nds", true)
            if (!isDs) return@filter false
            // Offsets 12..30: the game code is the first four bytes, and h[18] is the revision
            // byte at offset 30.
            RomArchive.readAt(f, 12L, 19)?.let { h ->
                val code = String(h, 0, 4, Charsets.US_ASCII)
                DsRandomizer.GAMES.any { it.code == code && it.rev == h[18].toInt() and 0xFF }
            } == true
        }

        // Game Boy candidates: recognized as a Game Boy ROM and at most 2 MB.
        val gb = files.filter { f ->
            runCatching { RomIdentity.isGameBoy(f) && RomArchive.romSize(f) <= 2097152L }.getOrDefault(false)
        }

        // At least 1 so the progress division never divides by zero.
        val total = (gba.size + ds.size + gb.size).coerceAtLeast(1)
        val found = ArrayList<RomRandomizeFlow.Base>()
        var seen = 0

        // One shared counter across all three loops, so progress only rises and reaches 1 after
        // the last file.
        for (f in ds) {
            val game = if (RomArchive.isArchive(f)) {
                // An archived cart is identified from its header; one already randomized is skipped.
                RomArchive.readAt(f, 12L, 19)?.let { h ->
                    val code = String(h, 0, 4, Charsets.US_ASCII)
                    val game = DsRandomizer.GAMES.firstOrNull { it.code == code && it.rev == h[18].toInt() and 0xFF }
                    // Only archives are checked here; for plain files gameOf is passed true
                    // instead.
                    if (game == null || GameTitles.isRandomized(context, f)) null else game
                }
            } else {
                DsRandomizer.gameOf(f.toOkioPath(), true)
            }
            if (game != null) found += RomRandomizeFlow.Base(f.absolutePath, GameTitles.label(context, prefs, f), game.title, ds = true)
            seen++
            progress(seen.toFloat() / total)
        }

        for (f in gb) {
            val rom = runCatching { RomArchive.open(f).use { it.readBytes() } }.getOrNull()
            // Matched on the retail dump's SHA-1.
            val game = rom?.let { bytes -> GbRandomizer.GAMES.firstOrNull { GbRandomizer.sha1(bytes) == it.retailSha1 } }
            if (game != null) found += RomRandomizeFlow.Base(
                f.absolutePath,
                GameTitles.label(context, prefs, f),
                game.title,
                gb = true,
            )
            seen++
            progress(seen.toFloat() / total)
        }

        for (f in gba) {
            // A ROM that can't be read is skipped rather than aborting the whole scan.
            val rom = runCatching { RomArchive.open(f).use { it.readBytes() } }.getOrNull()
            val game = rom?.let { bytes ->
                runCatching {
                    // A header match alone isn't enough; the whole dump must hash to the retail
                    // SHA-1, and any exception just skips the file.
                    RomRandomizer.gameOf(bytes)?.takeIf { g -> RomRandomizer.sha1(bytes) == g.retailSha1 }
                }.getOrNull()
            }
            if (game != null) found += RomRandomizeFlow.Base(f.absolutePath, GameTitles.label(context, prefs, f), game.title)
            seen++
            progress(seen.toFloat() / total)
        }
        return found
    }

    private fun make(
        context: Context,
        prefs: Prefs,
        importedDir: File,
        b: RomRandomizeFlow.Base,
        opts: RomRandomizer.Options,
        seed: Long,
        progress: (Float) -> Unit,
    ): RomRandomizeFlow.Made {
        val original = File(b.id)

        val out = when {
            b.ds -> makeDs(prefs, importedDir, original, b, opts, seed, progress)
            b.gb -> {
                val stock = RomArchive.open(original).use { it.readBytes() }
                // A null result means the bytes aren't the expected cart.
                val altered = GbRandomizer.randomize(stock, opts, seed) ?: throw RomRandomizeFlow.NotTheCart()
                val platform = RomPatcher.platformOf(altered)
                write(altered, RomPatcher.outputDir(platform, original, prefs.romsFolders, importedDir),
                    RomUris.sanitizeFileName(RomRandomizeFlow.outputName(b.game, seed, RomPatcher.extensionFor(original, platform))))
            }
            else -> {
                val stock = RomArchive.open(original).use { it.readBytes() }
                val altered = RomRandomizer.randomize(stock, opts, seed) ?: throw RomRandomizeFlow.NotTheCart()
                write(altered, RomPatcher.outputDir(RomPatcher.Platform.GBA, original, prefs.romsFolders, importedDir),
                    RomUris.sanitizeFileName(RomRandomizeFlow.outputName(b.game, seed, "gba")))
            }
        }
        RomAdded.record(context, listOf(out), false)
        prefs.madeRoms = prefs.madeRoms + out.absolutePath
        // Refresh whichever part of the library the new ROM was written into.
        if (out.absoluteFile.parentFile == importedDir.absoluteFile) RomFolder.checkImported(context)
        else RomFolder.scan(context, prefs)
        GameTitles.identify(context, listOf(out))
        // A file with no parent gets an empty folder string.
        return RomRandomizeFlow.Made(out.absolutePath, out.name, out.parent ?: "", GameTitles.label(context, prefs, out))
    }

    private fun makeDs(
        prefs: Prefs,
        importedDir: File,
        source: File,
        b: RomRandomizeFlow.Base,
        opts: RomRandomizer.Options,
        seed: Long,
        progress: (Float) -> Unit,
    ): File {
        val dir = RomPatcher.outputDir(RomPatcher.Platform.NDS, source, prefs.romsFolders, importedDir)
        dir.mkdirs()
        // Unlike write, this never reuses a byte-identical output; each DS randomization gets a
        // fresh name.
        val name = unusedName(dir, RomUris.sanitizeFileName(RomRandomizeFlow.outputName(b.game, seed, "nds")))
        // Written to a hidden sibling first, then renamed into place.
        val staged = File(dir, ".${name.name}.part").also { it.delete() }
        try {
            val written = if (RomArchive.isArchive(source)) {
                // An archived cart is unpacked to the staged file and randomized there.
                RomArchive.extract(source, staged) ?: error("couldn't unpack ${source.name}")
                // randomizeInPlace reports no progress, so the bar jumps once unpacking is done.
                progress(0.9f)
                DsRandomizer.randomizeInPlace(staged.toOkioPath(), opts, seed)
            } else {
                DsRandomizer.randomize(source.toOkioPath(), staged.toOkioPath(), opts, seed, progress)
            }
            if (!written) throw RomRandomizeFlow.NotTheCart()
            // The existence check stops a file that appeared after unusedName from being replaced
            // by the rename.
            if (name.exists() || !staged.renameTo(name)) throw java.io.IOException("couldn't name ${name.name}")
        } finally {
            // After a successful rename the staged file is gone and this delete does nothing; on
            // failure it removes the partial output.
            staged.delete()
        }
        return name
    }

    /** The first of [name], `<base> (n).<ext>` in [dir] that isn't taken. */
    private fun unusedName(dir: File, name: String): File {
        // For example, "Game 42.nds" yields "Game 42 (2).nds", then "(3)" and so on until a name
        // is free.
        val dot = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.')
        var candidate = File(dir, name)
        var n = 2
        while (candidate.exists()) {
            candidate = File(dir, "$dot ($n).$ext")
            n++
        }
        return candidate
    }

    /** Reuse an existing byte-identical file rather than writing a duplicate, else write under
     *  `<base> (n).<ext>` so a different randomization never clobbers a prior one. */
    private fun write(bytes: ByteArray, dir: File, name: String): File {
        dir.mkdirs()
        val dot = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.')
        var candidate = File(dir, name)
        var n = 2
        while (candidate.exists()) {
            // Comparing lengths first avoids reading files that can't match.
            if (candidate.length() == bytes.size.toLong() && bytes.contentEquals(candidate.readBytes())) return candidate
            candidate = File(dir, "$dot ($n).$ext")
            n++
        }
        // Write to a hidden sibling and rename, so an interrupted write leaves no truncated file
        // behind.
        val staged = File(dir, ".${candidate.name}.part")
        try {
            staged.writeBytes(bytes)
            if (candidate.exists() || !staged.renameTo(candidate)) throw java.io.IOException("couldn't name ${candidate.name}")
        } finally {
            staged.delete()
        }
        return candidate
    }
}
