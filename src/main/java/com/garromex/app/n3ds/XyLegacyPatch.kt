package com.garromex.app.n3ds

import com.garromex.app.BpsPatch
import com.garromex.app.MgbaCore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * An XY legacy-hardware patch: a ZIP holding an identity file, a base manifest
 * and the BPS, 7z and GARC patches that turn a decrypted cartridge image into
 * the patched one.
 */
class XyLegacyPatch private constructor(
    private val zip: File,
    private val root: String,
    val game: String,
    val vanillaTitleId: Long,
    val titleId: Long,
    val displayName: String,
    private val baseFiles: Map<String, Long>,
) {
    /** Scratch bytes a build needs: twice the unpacked ZIP plus one blob. */
    val workBytes: Long = ZipFile(zip).use { z -> z.entries().asSequence().sumOf { it.size } } * 2 + MAX_BLOB

    /** Why a patch or a build was refused. */
    enum class Reason { NOT_A_PATCH, DAMAGED, WRONG_GAME, ENCRYPTED, WRONG_DUMP, UNSUPPORTED, BAD_RESULT }

    /** A patch or build that cannot go ahead, with its reason and a detail. */
    class Refused(val reason: Reason, detail: String = "") : Exception("$reason $detail")

    /** Why [base] cannot be patched, or null when it can. */
    fun mismatch(base: N3dsImage): Reason? = when {
        /**
         * Title, then decryption, then file sizes: the first failing check gives the reason.
         */
        base.titleId != vanillaTitleId -> Reason.WRONG_GAME
        !base.decrypted -> Reason.ENCRYPTED
        // Every RomFS file the manifest lists must have the size it had when the
        // patch was made; other entries are not checked here.
        else -> baseFiles.any { (path, size) ->
            path.startsWith("romfs/") && base.romFile(path.removePrefix("romfs/"))?.size != size
        }.takeIf { it }?.let { Reason.WRONG_DUMP }
    }

    /**
     * Builds the patched CCI at [out], using [work] as a scratch folder that is
     * removed afterwards. [onProgress] receives values from 0 to 1.
     */
    fun build(base: N3dsImage, work: File, out: File, onProgress: (Float) -> Unit = {}) {
        mismatch(base)?.let { throw Refused(it) }
        // Leftovers from an earlier build are cleared so they cannot be taken for this patch's
        // files.
        work.deleteRecursively()
        if (!work.mkdirs()) throw IOException("work folder")
        // The partial file sits beside out under a hidden name; it is removed in finally and is
        // already gone after a successful rename.
        val part = File(out.parentFile, ".${out.name}.part")
        // Each GARC patch keeps its ZIP open; all of them are closed on every
        // path out of build().
        val changes = HashMap<String, Change>()
        val bases = HashMap<String, ByteArray>()
        try {
            // Progress reaches 0.04 after the ZIP and 0.12 after unpacking; the writer's 0 to 1
            // fills the rest, so 0.5 reports 0.56.
            onProgress(0f)
            ZipFile(zip).use { z ->
                for (e in z.entries()) {
                    val name = e.name.removePrefix(root)
                    // Only top-level files count: .7z archives are extracted to the
                    // work folder, .bps patches are kept in memory.
                    when {
                        // Directories, nested entries and names containing ".." are ignored; only
                        // top-level files are used.
                        e.isDirectory || '/' in name || ".." in name -> {}
                        name.endsWith(".7z") -> z.getInputStream(e).use { i ->
                            File(work, name).outputStream().use { o -> i.copyTo(o, 1 shl 16) }
                        }
                        name.endsWith(".bps") -> bases[name] = z.getInputStream(e).use { it.readBytes() }
                    }
                }
            }
            onProgress(0.04f)

            val files = File(work, "files")
            for (name in listOf("exefs.7z", "romfs.7z")) {
                // A missing archive is skipped.
                val archive = File(work, name)
                if (!archive.isFile) continue
                unpack7z(archive, files)
                // Each archive is deleted once unpacked to free scratch space.
                archive.delete()
            }
            onProgress(0.12f)

            // --- ExeFS files, each rewritten whole --------------------------
            val exheader = base.exheader.patched(bases, files, "exheader.bin.bps")
            // The extended header is always 2 KB.
            if (exheader.size != 2048) throw Refused(Reason.DAMAGED, "extended header")
            // Bit 0 of byte 13 marks compressed code; the code is written
            // unpacked, so the flag is cleared.
            val codeCompressed = base.exheader[13].toInt() and 1 != 0
            exheader[13] = (exheader[13].toInt() and 1.inv()).toByte()

            val exe = base.exeFiles.map { f ->
                var data = checkNotNull(base.readExe(f.name))
                if (f.name == ".code" && codeCompressed) data = N3dsImage.unpackCode(data)
                // Sections with a known name use its file name, so ".code" looks for
                // "exefs/code.bin.bps"; any other section uses its own name.
                f.name to data.patched(bases, files, "exefs/${EXE_NAMES[f.name] ?: f.name}.bps")
            }

            // --- RomFS: every patch file carries the path it rewrites, plus its
            // own extension.
            val romfs = File(files, "romfs")
            for (f in romfs.walkTopDown().filter { it.isFile }) {
                val rel = f.relativeTo(romfs).invariantSeparatorsPath
                val change = when {
                    rel.endsWith(".bps") -> Change.Bps(try {
                        BpsPatch.parse(f.readBytes())
                    } catch (e: BpsPatch.Error) { throw Refused(Reason.DAMAGED, rel) })
                    rel.endsWith(".garcpatch") -> Change.Garc(GarcPatch(f))
                    // Any other kind of file is not something this build can apply.
                    else -> throw Refused(Reason.UNSUPPORTED, rel)
                }
                // The patch extension is dropped: "a/b.bin.bps" rewrites "a/b.bin".
                val path = rel.substringBeforeLast('.')
                // Patches may only change files already in the dump.
                base.romFile(path) ?: run {
                    (change as? Change.Garc)?.patch?.close()
                    throw Refused(Reason.UNSUPPORTED, "new file $path")
                }
                changes[path] = change
            }

            N3dsImageWriter(base).write(part, N3dsImageWriter.Parts(
                titleId,
                exheader,
                base.logo,
                base.plain.patched(bases, files, "plain.bin.bps"),
                exe,
                // A changed file takes the length of its result.
                { changes[it.path]?.size ?: it.size },
                { f, sink ->
                    when (val c = changes[f.path]) {
                        // Unchanged files are streamed in chunks.
                        null -> copy(base, f, sink)
                        is Change.Bps -> sink.write(try {
                            c.patch.apply(base.readRom(f))
                        } catch (e: BpsPatch.Error) {
                            // A wrong base reads as a wrong dump, anything else as damage.
                            throw Refused(if (e.reason == BpsPatch.Reason.WRONG_SOURCE)
                                Reason.WRONG_DUMP else Reason.DAMAGED, f.path)
                        })
                        is Change.Garc -> c.patch.write(base, f, sink)
                    }
                },
            ), { onProgress(0.12f + 0.88f * it) })
            // renameTo does not replace an existing file on every platform, so the old output is
            // removed first.
            out.delete()
            if (!part.renameTo(out)) throw IOException("rename")
        } finally {
            // Every GARC patch opened above is closed even when the build fails part way.
            changes.values.forEach { (it as? Change.Garc)?.patch?.close() }
            part.delete()
            work.deleteRecursively()
        }
    }

    private fun ByteArray.patched(bases: Map<String, ByteArray>, work: File, rel: String): ByteArray {
        // A patch held in memory from the ZIP wins over one extracted from an archive; with
        // neither, the input comes back unchanged.
        val p = bases[rel] ?: File(work, rel).takeIf { it.isFile }?.readBytes() ?: return this
        return try { BpsPatch.parse(p).apply(this) } catch (e: BpsPatch.Error) {
            throw Refused(if (e.reason == BpsPatch.Reason.WRONG_SOURCE)
                Reason.WRONG_DUMP else Reason.DAMAGED, e.reason.name)
        }
    }

    private fun copy(base: N3dsImage, f: N3dsImage.RomFile, sink: OutputStream) {
        val buf = ByteArray(1 shl 18)
        var off = 0L
        // Unchanged files are streamed in 256 KB pieces; 600 KB goes as 256, 256 and 88.
        while (off < f.size) {
            val n = minOf(buf.size.toLong(), f.size - off).toInt()
            base.readRom(f, off, buf, 0, n)
            sink.write(buf, 0, n)
            off += n
        }
    }

    /** Extracts the whole archive into [into], or throws. */
    private fun unpack7z(archive: File, into: File) {
        val root = into.canonicalFile
        // Without the native library the pure-Java 7z reader extracts the archive.
        val native = try { MgbaCore.pk7zOpen(archive.path) } catch (e: LinkageError) {
            return unpack7zJava(archive, root)
        } ?: throw OutOfMemoryError("7z")
        // The native call returns a handle and a status; a zero handle means opening failed.
        val archive7z = native[0]
        // Status 2 means out of memory; any other failure means the archive is damaged.
        if (archive7z == 0L) {
            if (native[1] == 2L) throw OutOfMemoryError("7z")
            throw Refused(Reason.DAMAGED, archive.name)
        }
        try {
            for (i in 0 until MgbaCore.pk7zCount(archive7z)) {
                if (MgbaCore.pk7zIsDir(archive7z, i)) continue
                val name = MgbaCore.pk7zName(archive7z, i) ?: throw OutOfMemoryError("7z")
                val target = File(root, name).canonicalFile
                // No entry may leave the target folder.
                if (!target.path.startsWith(root.path + File.separator)) throw Refused(Reason.DAMAGED, name)
                target.parentFile?.mkdirs()
                when (val status = MgbaCore.pk7zExtract(archive7z, i, target.path)) {
                    0 -> {}
                    // Out of memory.
                    2 -> throw OutOfMemoryError("7z")
                    -1 -> throw IOException(name)
                    else -> throw Refused(Reason.DAMAGED, "$name ($status)")
                }
            }
        } finally {
            MgbaCore.pk7zClose(archive7z)
        }
    }

    private fun unpack7zJava(archive: File, into: File) {
        SevenZFile.builder().setFile(archive).get().use { z ->
            val root = into.canonicalFile
            while (true) {
                val e = z.nextEntry ?: break
                if (e.isDirectory) continue
                val target = File(root, e.name).canonicalFile
                // Same rule as the native path: every entry must land inside the target folder.
                if (!target.path.startsWith(root.path + File.separator)) throw Refused(Reason.DAMAGED, e.name)
                target.parentFile?.mkdirs()
                target.outputStream().use { o ->
                    val buf = ByteArray(1 shl 16)
                    while (true) { val n = z.read(buf); if (n < 0) break; o.write(buf, 0, n) }
                }
            }
        }
    }

    private sealed class Change(val size: Long) {
        class Bps(val patch: BpsPatch) : Change(patch.targetSize)
        class Garc(val patch: GarcPatch) : Change(patch.targetSize)
    }

    companion object {
        private val EXE_NAMES = mapOf(".code" to "code.bin", "banner" to "banner.bin",
                                      "icon" to "icon.bin", "logo" to "logo.bin")
        private const val IDENTITY = "_legacy_hardware_identity.json"
        private const val MAX_BLOB = 64 * 1024 * 1024

        /** Opens and verifies a patch, or explains why not. */
        fun open(zip: File): XyLegacyPatch {
            return try {
                ZipFile(zip).use { z ->
                    // The identity file marks a patch and the folder it sits in.
                    val root = z.entries().asSequence()
                        .firstOrNull { it.name.endsWith(IDENTITY) }?.name?.removeSuffix(IDENTITY)
                        ?: throw Refused(Reason.NOT_A_PATCH)
                    val identity = z.json(root, IDENTITY)
                    val format = identity.string("format")
                    // Any format that starts with this prefix is accepted.
                    if (format?.startsWith("XY-LEGACY-HARDWARE-CCI") != true)
                        throw Refused(Reason.UNSUPPORTED, format.orEmpty())
                    val manifest = z.json(root, "_base_manifest.json")
                    if (manifest.string("format") != "XY-BASE-MANIFEST-1")
                        throw Refused(Reason.UNSUPPORTED, manifest.string("format").orEmpty())
                    val files = buildMap<String, Long> {
                        for (o in manifest.getValue("files").jsonArray.map { it.jsonObject }) {
                            put(o.string("path") ?: throw Refused(Reason.DAMAGED, ""), o.l("size"))
                        }
                    }
                    XyLegacyPatch(zip, root, identity.string("game").orEmpty(),
                        identity.title("vanilla_title_id"), identity.title("application_title_id"),
                        manifest.string("display_name") ?: "Legacy", files)
                }
            } catch (e: Refused) {
                // A refusal keeps its own reason; only other failures are turned into damage
                // below.
                throw e
            } catch (e: Exception) {
                // Any other failure to read the patch means the file is damaged.
                throw Refused(Reason.DAMAGED, e.toString())
            }
        }

        /** A zip without the identity file is not a patch, whatever else it carries. */
        fun looksLikePatch(zip: File): Boolean = runCatching {
            ZipFile(zip).use { z -> z.entries().asSequence().any { it.name.endsWith(IDENTITY) } }
        }.getOrDefault(false)

        private fun ZipFile.json(root: String, name: String): JsonObject {
            val e = getEntry(root + name) ?: throw Refused(Reason.DAMAGED, name)
            // Each JSON file is limited to 8 MiB.
            if (e.size > 8 shl 20) throw Refused(Reason.DAMAGED, name)
            return Json.parseToJsonElement(getInputStream(e).use { it.readBytes().decodeToString() }).jsonObject
        }

        private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.l(key: String): Long = try { getValue(key).jsonPrimitive.long } catch (e: Throwable) { throw Refused(Reason.DAMAGED, key) }
        /**
         * Title IDs are hex with an optional 0x; "0x10" and "10" both give 16.
         */
        private fun JsonObject.title(key: String): Long = string(key)?.removePrefix("0x")?.toLongOrNull(16)
            ?: throw Refused(Reason.DAMAGED, "title id")

        /** A length from a patch, refused unless it lies within 0..MAX_BLOB. */
        private fun size(v: Long): Int {
            if (v < 0 || v > MAX_BLOB) throw Refused(Reason.DAMAGED, "size $v")
            return v.toInt()
        }

        // ---------------------------------------------------------------------
        // RDP2: a delta that builds the output from copies of source ranges
        // (step 0) and literal bytes carried in the delta itself (step 1).
        // ---------------------------------------------------------------------

        internal fun rdp2(source: ByteArray, delta: ByteArray): ByteArray {
            try {
                // Layout: magic, source length at 4, output length at 12, step count at 24, steps
                // from 28. A source of another length means the delta was made for a different
                // dump.
                if (String(delta, 0, 4, Charsets.US_ASCII) != "RDP2"
                    || N3dsImage.le64(delta, 4) != source.size.toLong())
                    throw Refused(Reason.WRONG_DUMP, "delta")
                val out = ByteArray(size(N3dsImage.le64(delta, 12)))
                var o = 0
                var p = 28
                for (step in 0 until N3dsImage.u32(delta, 24)) {
                    when (delta[p++].toInt()) {
                        // Copy a range of the source.
                        0 -> {
                            val off = size(N3dsImage.le64(delta, p)); p += 8
                            val len = size(N3dsImage.le64(delta, p)); p += 8
                            // An out-of-range offset or length throws IndexOutOfBoundsException,
                            // reported below as damage.
                            source.copyInto(out, o, off, off + len); o += len
                        }
                        // Insert bytes carried in the delta.
                        1 -> {
                            val len = size(N3dsImage.le64(delta, p)); p += 8
                            delta.copyInto(out, o, p, p + len); p += len; o += len
                        }
                        else -> throw Refused(Reason.UNSUPPORTED, "delta step")
                    }
                }
                // The steps must fill the output exactly and use the whole delta.
                if (o != out.size || p != delta.size) throw Refused(Reason.DAMAGED, "delta")
                return out
            } catch (e: IndexOutOfBoundsException) {
                throw Refused(Reason.DAMAGED, "delta")
            }
        }

        // ---------------------------------------------------------------------
        // LZR2: rebuilds an LZ11 stream from the raw bytes and a recipe that
        // holds the flag bytes and the back-reference tokens.
        // ---------------------------------------------------------------------

        internal fun lzr2(raw: ByteArray, recipe: ByteArray): ByteArray {
            try {
                if (String(recipe, 0, 4, Charsets.US_ASCII) != "LZR2"
                    || N3dsImage.le64(recipe, 4) != raw.size.toLong())
                    throw Refused(Reason.DAMAGED, "recipe")
                val out = ByteArray(size(N3dsImage.le64(recipe, 12)))
                val cCount = size(N3dsImage.u32(recipe, 20))
                val cStreamLength = size(N3dsImage.u32(recipe, 24))
                // The token stream starts right after the cCount flag bytes at offset 28 and must
                // run exactly to the end of the recipe.
                var cpos = 28 + cCount
                if (cpos + cStreamLength != recipe.size) throw Refused(Reason.DAMAGED, "recipe")
                var r = 0
                var o = 0
                // LZ11 header: type byte 0x11 and a 24-bit little-endian size, so 0x12345 is
                // written as 45 23 01.
                out[o++] = 0x11.toByte()
                if (raw.size < 0x1000000) {
                    out[o++] = raw.size.toByte()
                    out[o++] = (raw.size shr 8).toByte()
                    out[o++] = (raw.size shr 16).toByte()
                } else {
                    // A zero 24-bit size is followed by the full 32-bit size.
                    o += 3
                    N3dsImage.put32(out, o, raw.size.toLong()); o += 4
                }
                repeat(cCount) {
                    val mask = recipe[28 + it].toInt() and 0xFF
                    out[o++] = mask.toByte()
                    for (bit in 0..7) {
                        if (r >= raw.size) break // the last flag byte may cover fewer than eight items
                        if (mask and (0x80 shr bit) == 0) {
                            out[o++] = raw[r++]
                            continue
                        }
                        // A back-reference token is copied as it is; it stands for len raw bytes.
                        val b0 = recipe[cpos].toInt() and 0xFF
                        // Same three token forms as Lz11.unpack; only the length is decoded, to
                        // know how many raw bytes the token covers.
                        val (len, consumed) = when (b0 shr 4) {
                            0 -> Pair((((b0 and 0xF) shl 4) or ((recipe[cpos + 1].toInt() and 0xFF) shr 4)) + 0x11, 3)
                            1 -> Pair((((b0 and 0xF) shl 12) or ((recipe[cpos + 1].toInt() and 0xFF) shl 4) or ((recipe[cpos + 2].toInt() and 0xFF) shr 4)) + 0x111, 4)
                            else -> Pair((b0 shr 4) + 1, 2)
                        }
                        recipe.copyInto(out, o, cpos, cpos + consumed)
                        o += consumed
                        cpos += consumed
                        // A back-reference stands for len raw bytes that are not written out, so
                        // only the raw cursor moves past them.
                        r += len
                    }
                }
                // Raw bytes, tokens and output must all end together, or the recipe does not
                // belong to this raw data.
                if (r != raw.size || cpos != recipe.size || o != out.size) throw Refused(Reason.DAMAGED, "recipe")
                return out
            } catch (e: IndexOutOfBoundsException) {
                throw Refused(Reason.DAMAGED, "recipe")
            }
        }
    }

    /** LZ11 decompressor. */
    object Lz11 {
        /** Decodes an LZ11 blob whole. */
        fun unpack(d: ByteArray): ByteArray {
            try {
                if (d[0].toInt() != 0x11) throw Refused(Reason.WRONG_DUMP, "not LZ11")
                var len = (d[1].toInt() and 0xFF) or ((d[2].toInt() and 0xFF) shl 8) or ((d[3].toInt() and 0xFF) shl 16)
                var p = 4
                // A zero 24-bit length means a 32-bit length follows at offset 4 and the data
                // starts at 8.
                if (len == 0) { len = size(N3dsImage.u32(d, 4)); p = 8 }
                val out = ByteArray(len)
                var o = 0
                while (o < len) {
                    val mask = d[p++].toInt() and 0xFF
                    for (bit in 0..7) {
                        if (o >= len) break
                        if (mask and (0x80 shr bit) == 0) { out[o++] = d[p++]; continue }
                        val b0 = d[p].toInt() and 0xFF
                        val backLength: Int
                        val backDistance: Int
                        when (b0 shr 4) {
                            // Token lengths by top nibble: 0 gives 17 to 272 over three bytes, 1
                            // gives 273 to 65808 over four bytes, 2 to 15 give 3 to 16 over two
                            // bytes. Distances run from 1 to 4096.
                            0 -> { backLength = (((b0 and 0xF) shl 4) or ((d[p + 1].toInt() and 0xFF) shr 4)) + 0x11; backDistance = ((d[p + 1].toInt() and 0xF) shl 8) + (d[p + 2].toInt() and 0xFF) + 1; p += 3 }
                            1 -> { backLength = (((b0 and 0xF) shl 12) + ((d[p + 1].toInt() and 0xFF) shl 4) + ((d[p + 2].toInt() and 0xFF) shr 4)) + 0x111; backDistance = (d[p + 2].toInt() and 0xF shl 8) + (d[p + 3].toInt() and 0xFF) + 1; p += 4 }
                            else -> { backLength = (b0 and 0xF0 shr 4) + 1; backDistance = ((b0 and 0xF) shl 8) + (d[p + 1].toInt() and 0xFF) + 1; p += 2 }
                        }
                        // Bytes are copied one at a time so that an overlapping reference repeats
                        // recent output; distance 1 with length 5 writes the previous byte five
                        // times. A distance reaching before the start of the output throws and is
                        // reported as a wrong dump.
                        repeat(backLength) { out[o] = out[o - backDistance]; o++ }
                    }
                }
                return out
            } catch (e: IndexOutOfBoundsException) {
                // A truncated or inconsistent blob runs off the end of an array.
                throw Refused(Reason.WRONG_DUMP, "LZ11")
            }
        }
    }

    // ---------------------------------------------------------------------
    // GARCPATCH: rebuilds a GARC archive record by record from the base dump
    // and the blobs carried in the patch, then checks the result's SHA-256.
    // ---------------------------------------------------------------------

    class GarcPatch(file: File) : AutoCloseable {
        private val zip = ZipFile(file)
        val targetSize: Long
        private val targetSha: String
        private val records: List<Record>

        private class Record(
            val entry: Int, val sub: Int, val copy: Boolean, val sourceOffset: Long,
            val sourceLength: Int, val targetLength: Int, val padded: Int,
            val rawBlob: String?, val recipeBlob: String?, val rawMode: String?,
            val rawSize: Int, val sourceLz: Boolean, val targetLz: Boolean,
        )

        init {
            try {
            val m = zip.getEntry("manifest.json")?.let { e ->
                zip.getInputStream(e).use { Json.parseToJsonElement(it.readBytes().decodeToString()).jsonObject }
            } ?: throw Refused(Reason.DAMAGED, "manifest")
            val format = m.string("format")
            if (format != "XY-GARC-PATCH-2") throw Refused(Reason.UNSUPPORTED, format.orEmpty())
            targetSize = m.l("target_size")
            targetSha = m.string("target_sha256").orEmpty()
            records = m.getValue("records").jsonArray.map { it.jsonObject }.map { o ->
                val mode = o.string("mode")
                if (mode != "copy_packed" && mode != "rebuild_raw")
                    throw Refused(Reason.UNSUPPORTED, mode.orEmpty())
                val rawMode = o.string("raw_mode")
                if (mode == "rebuild_raw" && rawMode != "delta" && rawMode != "xor_zlib")
                    throw Refused(Reason.UNSUPPORTED, rawMode.orEmpty())
                Record(o.l("entry_index").toInt(), o.l("sub_index").toInt(),
                    mode == "copy_packed", o.l("source_offset"),
                    size(o.l("source_length")), size(o.l("target_length")),
                    size(o.l("target_padded_length")), o.string("raw_blob"), o.string("recipe_blob"),
                    rawMode, if (mode == "rebuild_raw") size(o.l("raw_size")) else 0,
                    o.string("source_encoding").wrap(), o.string("target_encoding").wrap())
            }
            } catch (e: Throwable) {
                zip.close()
                throw e
            }
        }

        /** Reads an encoding name: absent or raw is false, lz11 is true, anything else is refused. */
        private fun String?.wrap() = when (this) {
            null, "raw" -> false
            "lz11" -> true
            else -> throw Refused(Reason.UNSUPPORTED, this.orEmpty())
        }

        /** Writes the rebuilt GARC for [f] to [sink] and checks it against the manifest. */
        fun write(base: N3dsImage, f: N3dsImage.RomFile, sink: OutputStream) {
            val sha = MessageDigest.getInstance("SHA-256")
            // The GARC header comes from the dump; the patch supplies the file contents.
            var hdr = ByteArray(28).also { base.readRom(f, 0, it) }
            // The dump must hold a GARC whose first section header is 28 bytes long.
            if (String(hdr, 0, 4, Charsets.US_ASCII) != "CRAG" || N3dsImage.le32(hdr, 4) != 28)
                throw Refused(Reason.WRONG_DUMP, f.path)
            // The full header length is at 0x10; the header is read again at that length to reach
            // FATB and FIMB.
            val hdrSize = size(N3dsImage.u32(hdr, 0x10))
            hdr = ByteArray(hdrSize).also { base.readRom(f, 0, it) }
            // FATB follows FATO, and the 12-byte FIMB header ends the GARC header.
            val bi = N3dsImage.le32(hdr, 0x20) + 28
            val entryCount = N3dsImage.le32(hdr, bi + 8)
            val fimb = bi + N3dsImage.le32(hdr, bi + 4)
            if (String(hdr, bi, 4, Charsets.US_ASCII) != "BTAF" || fimb + 12 != hdrSize)
                throw Refused(Reason.WRONG_DUMP, f.path)
            // Each set bit of an entry's mask is one sub-file; they match the
            // records in order and get offsets for the new sizes.
            var off = 0L
            var record = 0
            var image = 0
            var p = bi + 12
            repeat(entryCount) { e ->
                val mask = N3dsImage.le32(hdr, p); p += 4
                for (b in 0..31) if (mask ushr b and 1 != 0) {
                    val r = records.getOrNull(record)
                    if (r == null || r.entry != e || r.sub != b) throw Refused(Reason.WRONG_DUMP, f.path)
                    // Each sub-file gets three words: start offset, end offset (start plus padded
                    // length) and target length. Padded lengths 100 and 48 give 0..100 and
                    // 100..148.
                    N3dsImage.put32(hdr, p, off); N3dsImage.put32(hdr, p + 4, off + r.padded); N3dsImage.put32(hdr, p + 8, r.targetLength.toLong()); p += 12
                    off += r.padded; image = maxOf(image, r.targetLength); record++
                }
            }
            // Every record must be used, and header plus data must add up to the manifest's target
            // size.
            if (record != records.size || hdrSize + off != targetSize)
                throw Refused(Reason.DAMAGED, f.path)
            // Offset 20 takes the total size, offset 24 the largest target length, and FIMB+8 the
            // data length.
            N3dsImage.put32(hdr, 20, targetSize); N3dsImage.put32(hdr, 24, image.toLong()); N3dsImage.put32(hdr, fimb + 8, off)
            hdr.emit(sha, sink)
            // Each file is padded with 0xFF up to its padded length.
            val padding = ByteArray(16) { 0xFF.toByte() }
            for (r in records) {
                if (r.sourceOffset + r.sourceLength > f.size) throw Refused(Reason.WRONG_DUMP, f.path)
                var source = ByteArray(r.sourceLength).also { base.readRom(f, r.sourceOffset, it) }
                val wire = if (r.copy) source else {
                    // The delta or XOR applies to the unpacked bytes, so an LZ11 source is
                    // unpacked first.
                    if (r.sourceLz) source = Lz11.unpack(source)
                    var raw = inflate(r.rawBlob)
                    if (r.rawMode == "delta") {
                        raw = rdp2(source, raw)
                    } else {
                        if (raw.size != r.rawSize) throw Refused(Reason.DAMAGED, r.rawBlob ?: "")
                        // Only the overlap is XORed; bytes past the end of the source stay as the
                        // blob has them.
                        for (k in 0 until minOf(raw.size, source.size)) {
                            raw[k] = (raw[k].toInt() xor source[k].toInt()).toByte()
                        }
                    }
                    if (raw.size != r.rawSize) throw Refused(Reason.BAD_RESULT, f.path)
                    // An LZ11 target is rebuilt from the raw bytes and a recipe rather than
                    // recompressed.
                    if (r.targetLz) lzr2(raw, inflate(r.recipeBlob)) else raw
                }
                // The result must have the target length and fit its padded slot.
                if (wire.size != r.targetLength || r.padded < r.targetLength
                    || (r.padded - r.targetLength) > 16) throw Refused(Reason.BAD_RESULT, f.path)
                wire.emit(sha, sink)
                padding.emit(sha, sink, r.padded - r.targetLength)
            }
            // The whole output must match the SHA-256 in the manifest.
            if (sha.digest().joinToString("") { "%02x".format(it) } != targetSha)
                throw Refused(Reason.BAD_RESULT, f.path)
        }

        private fun ByteArray.emit(sha: MessageDigest, sink: OutputStream, length: Int = size) {
            sha.update(this, 0, length); sink.write(this, 0, length)
        }

        private fun inflate(name: String?): ByteArray {
            if (name == null) throw Refused(Reason.DAMAGED, "")
            val e = zip.getEntry(name) ?: throw Refused(Reason.DAMAGED, name)
            val packed = zip.getInputStream(e).use { it.readBytes() }
            val i = Inflater()
            try {
                i.setInput(packed)
                val o = ByteArrayOutputStream(packed.size * 3)
                val b = ByteArray(1 shl 16)
                while (!i.finished()) {
                    val n = i.inflate(b)
                    // A truncated stream would otherwise loop forever.
                    if (n == 0 && (i.needsInput() || i.needsDictionary())) throw Refused(Reason.DAMAGED, name)
                    o.write(b, 0, n)
                    // No blob may inflate past MAX_BLOB.
                    if (o.size() > MAX_BLOB) throw Refused(Reason.DAMAGED, name)
                }
                return o.toByteArray()
            } catch (e: DataFormatException) {
                throw Refused(Reason.DAMAGED, name)
            } finally {
                // end() releases the inflater's native memory on every path.
                i.end()
            }
        }

        override fun close() = zip.close()
    }
}
