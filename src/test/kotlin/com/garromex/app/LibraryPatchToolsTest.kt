package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The library's PATCH A ROM and RANDOMIZE tools, from the TOOLS section as the library offers them. */
@RunWith(RobolectricTestRunner::class)
class LibraryPatchToolsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var controller: ActivityController<LibraryActivity>
    private val activity: LibraryActivity get() = controller.get()

    @Before fun setupDone() {
        RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
    }

    @After fun stop() {
        controller.destroyAndSettle()
    }

    private fun words(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = activity.composeNodes().flatMap(::words)

    private fun tap(text: String) {
        var n: SemanticsNode? = activity.composeNodes().last { text in words(it) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** The library on its TOOLS section, with [folder] as its ROMs folder. */
    private fun tools(folder: File) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        val intent = Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")
        controller = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup()
    }

    /** Taps PATCH A ROM and answers the file picker with [patch]. */
    private fun pickPatch(patch: File) {
        tap("PATCH A ROM")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(patch)))
    }

    @Test
    fun anIpsPatchNamingItsGameMakesAPatchedRomInTheLibrary() {
        val folder = tmp.newFolder("roms")
        val base = ByteArray(0x1000) { (it * 7).toByte() }
        File(folder, "FireRed.gba").writeBytes(base)
        // Four bytes at 0x10, then EOF.
        val patch = File(tmp.root, "FireRed Fix.ips").apply {
            writeBytes("PATCH".toByteArray() + byteArrayOf(0, 0, 0x10, 0, 4, 1, 2, 3, 4) + "EOF".toByteArray())
        }
        tools(folder)

        pickPatch(patch)
        waitFor { "APPLY PATCH" in texts() }
        assertTrue(texts().toString(), texts().any { "an IPS patch can't be checked" in it })
        tap("APPLY PATCH")
        waitFor { texts(); activity.games.any { it.name == "FireRed Fix.gba" } }

        val made = activity.games.first { it.name == "FireRed Fix.gba" }
        assertArrayEquals(base.copyOf().also { byteArrayOf(1, 2, 3, 4).copyInto(it, 0x10) }, made.readBytes())
        assertTrue(texts().toString(), "PATCHED!" in texts())
    }

    @Test
    fun aUpsPatchFindsItsBaseByChecksum() {
        val folder = tmp.newFolder("roms")
        val base = ByteArray(0x800) { (it * 3).toByte() }
        File(folder, "Quest.gba").writeBytes(base)
        val target = base.copyOf().also { it[5] = 0x55 }
        val patch = File(tmp.root, "quest-hack.ups").apply { writeBytes(ups(base, target)) }
        tools(folder)

        pickPatch(patch)
        waitFor { "APPLY PATCH" in texts() }
        tap("APPLY PATCH")
        waitFor { texts(); activity.games.any { it.name == "quest-hack.gba" } }

        assertArrayEquals(target, activity.games.first { it.name == "quest-hack.gba" }.readBytes())
    }

    @Test
    fun randomizeTakesNoCartButTheRetailFile() {
        val folder = tmp.newFolder("roms")
        // A FireRed header (code BPRE, revision 1) on an 8 MiB image that isn't the retail dump.
        File(folder, "FireRed copy.gba").writeBytes(ByteArray(0x800000).also {
            "BPRE".toByteArray().copyInto(it, 172)
            it[188] = 1
        })
        tools(folder)

        tap("RANDOMIZE")
        waitFor { "NO GAME TO RANDOMIZE" in texts() }
        assertTrue(texts().toString(), "NO GAME TO RANDOMIZE" in texts())
        assertTrue(folder.list()!!.toList().toString(), folder.list()!!.size == 1)
    }

    /** A UPS patch from [source] to [target]: one record over the bytes that differ. */
    private fun ups(source: ByteArray, target: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun num(v: Long) = out.patchNumber(v)
        fun u32(v: Long) = out.littleU32(v)
        fun crc(b: ByteArray, len: Int = b.size) = CRC32().apply { update(b, 0, len) }.value
        out.write("UPS1".toByteArray())
        num(source.size.toLong())
        num(target.size.toLong())
        val first = target.indices.first { target[it] != source[it] }
        val last = target.indices.last { target[it] != source[it] }
        num(first.toLong())
        for (i in first..last) out.write(target[i].toInt() xor source[i].toInt() and 0xff)
        out.write(0)
        u32(crc(source))
        u32(crc(target))
        u32(crc(out.toByteArray()))
        return out.toByteArray()
    }

    /**
     * A 3DS X/Y legacy-hardware patch (a ZIP: identity, base manifest, the extended header's BPS at
     * the top; in romfs.7z a RomFS file's BPS and a GARC patch) makes the legacy cart from the X cart
     * in the ROMs folder: the new title, the patched extended header and the patched RomFS files.
     */
    @Test
    fun anXyLegacyPatchMakesTheLegacyCartFromTheXCartInTheRomsFolder() {
        val folder = tmp.newFolder("roms")
        val exheader = ByteArray(0x800) { (it % 13).toByte() }.also { it[13] = 0 }
        val file = "vanilla".toByteArray()
        xCart(File(folder, "Pokemon X.3ds"), exheader, "a.bin" to file, "g.garc" to garc(lz11("ABCDEFGH"), 16))
        val newExheader = exheader.copyOf().also { "LEGACY".toByteArray().copyInto(it, 0x40) }
        val newFile = "legacy hardware".toByteArray()
        // The GARC's one sub-file, LZ11 both ways: an RDP2 delta keeps the first four unpacked bytes
        // and adds eight, an LZR2 recipe packs the result again.
        val newGarc = garc(lz11("ABCDLEGACY!!"), 20)
        val delta = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN).put("RDP2".toByteArray()).putLong(8).putLong(12)
            .putInt(0).putInt(2).put(0).putLong(0).putLong(4).put(1).putLong(8).put("LEGACY!!".toByteArray()).array()
        val recipe = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put("LZR2".toByteArray()).putLong(12).putLong(18).putInt(2).array()
        val sha = MessageDigest.getInstance("SHA-256").digest(newGarc).joinToString("") { "%02x".format(it) }
        val garcPatch = zip(
            "manifest.json" to """{"format":"XY-GARC-PATCH-2","target_size":${newGarc.size},"target_sha256":"$sha","records":[{"entry_index":0,"sub_index":0,"mode":"rebuild_raw","source_offset":84,"source_length":13,"target_length":18,"target_padded_length":20,"raw_blob":"raw","recipe_blob":"recipe","raw_mode":"delta","raw_size":12,"source_encoding":"lz11","target_encoding":"lz11"}]}""".toByteArray(),
            "raw" to deflate(delta),
            "recipe" to deflate(recipe),
        )
        val patch = xyLegacyPatch(
            "X Legacy v1.2.zip", file.size,
            "exheader.bin.bps" to bps(exheader, newExheader),
            "romfs.7z" to sevenZip("romfs/a.bin.bps" to bps(file, newFile), "romfs/g.garc.garcpatch" to garcPatch),
        )
        tools(folder)

        pickPatch(patch)
        waitFor { "APPLY PATCH" in texts() }
        assertTrue(texts().toString(), texts().any { "Its title and file list match" in it })
        tap("APPLY PATCH")
        waitFor { texts(); activity.games.any { it.name == "Pokemon X Legacy (v1.2).3ds" } }

        N3dsImage(activity.games.first { it.name == "Pokemon X Legacy (v1.2).3ds" }).use { made ->
            assertEquals(N3dsCart.POKEMON_X_LEGACY, made.titleId)
            assertArrayEquals(newExheader, made.exheader)
            assertArrayEquals(newFile, made.readRom(checkNotNull(made.romFile("a.bin"))))
            assertArrayEquals(newGarc, made.readRom(checkNotNull(made.romFile("g.garc"))))
        }
    }

    /** An X cart whose RomFS file hasn't the size the patch's base manifest lists is no base: nothing is written, and the patcher says why. */
    @Test
    fun anXyLegacyPatchTakesNoXCartWhoseFilesAreNotTheSizesItLists() {
        val folder = tmp.newFolder("roms")
        xCart(File(folder, "Pokemon X.3ds"), ByteArray(0x800), "a.bin" to "vanilla".toByteArray())
        val patch = xyLegacyPatch("X Legacy.zip", 8)
        tools(folder)

        pickPatch(patch)
        waitFor { texts().any { "isn't the dump this patch was made from" in it } }
        assertTrue(texts().toString(), texts().any { "its files don't have the sizes the patch lists" in it })
        assertEquals(listOf("Pokemon X.3ds"), folder.list()!!.toList())
    }

    /**
     * A decrypted Pokémon X (USA) cart at [at]: an NCSD over one NCCH with the 2 KB [exheader], an
     * empty ExeFS and a RomFS whose root holds [files] (names of up to eight letters).
     */
    private fun xCart(at: File, exheader: ByteArray, vararg files: Pair<String, ByteArray>) {
        val data = 0x40 + 0x30 * files.size                                  // level 3's tables: one 0x30-byte entry a file
        val b = ByteArray(0x1600 + data + files.sumOf { it.second.size })
        val w = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        "NCSD".toByteArray().copyInto(b, 0x100)
        w.putLong(0x108, N3dsCart.POKEMON_X_USA).putInt(0x120, 2)          // partition 0 at 0x400
        "NCCH".toByteArray().copyInto(b, 0x500)
        w.putLong(0x518, N3dsCart.POKEMON_X_USA)
        b[0x58F] = 4                                                          // NoCrypto
        exheader.copyInto(b, 0x600)
        w.putInt(0x5A0, 6).putInt(0x5B0, 8)                                  // ExeFS at 0x1000, RomFS at 0x1400
        "IVFC".toByteArray().copyInto(b, 0x1400)
        b[0x144C] = 9                                                         // level 3 at 0x1600
        // The root folder at 0x28 holds the files of the table at 0x40, in a chain from file 0.
        w.putInt(0x160C, 0x28).putInt(0x161C, 0x40).putInt(0x1624, data).putInt(0x1630, -1)
        var off = 0
        files.forEachIndexed { i, (name, bytes) ->
            val e = 0x1640 + 0x30 * i
            w.putInt(e + 4, if (i == files.lastIndex) -1 else 0x30 * (i + 1)).putLong(e + 8, off.toLong())
                .putLong(e + 0x10, bytes.size.toLong()).putInt(e + 0x1C, name.length * 2)
            name.toByteArray(Charsets.UTF_16LE).copyInto(b, e + 0x20)
            bytes.copyInto(b, 0x1600 + data + off)
            off += bytes.size
        }
        at.writeBytes(b)
    }

    /**
     * A GARC of one entry holding [sub], padded with 0xFF to [padded] bytes: a 28-byte CRAG header,
     * FATO, FATB (one sub-file: start, end, length) and FIMB, the data from 84.
     */
    private fun garc(sub: ByteArray, padded: Int): ByteArray {
        val b = ByteArray(84 + padded)
        val w = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        "CRAG".toByteArray().copyInto(b)
        w.putInt(4, 28).putInt(0x10, 84).putInt(0x14, b.size).putInt(0x18, sub.size)
        "OTAF".toByteArray().copyInto(b, 28); w.putInt(32, 16)
        "BTAF".toByteArray().copyInto(b, 44); w.putInt(48, 28).putInt(52, 1)
        w.putInt(56, 1).putInt(60, 0).putInt(64, padded).putInt(68, sub.size)
        "BMIF".toByteArray().copyInto(b, 72); w.putInt(76, 12).putInt(80, padded)
        sub.copyInto(b, 84)
        b.fill(0xFF.toByte(), 84 + sub.size)
        return b
    }

    /** [text] packed as LZ11 with literals only: a flag byte of 0 before each eight bytes. */
    private fun lz11(text: String): ByteArray {
        val raw = text.toByteArray()
        return byteArrayOf(0x11, raw.size.toByte(), 0, 0) + raw.toList().chunked(8).flatMap { listOf<Byte>(0) + it }
    }

    private fun deflate(b: ByteArray) = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(b) } }.toByteArray()

    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { o ->
        ZipOutputStream(o).use { z -> for ((n, b) in entries) { z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /** An X/Y legacy patch ZIP named [name] for the X cart whose `a.bin` is [fileSize] bytes, holding [entries] too. */
    private fun xyLegacyPatch(name: String, fileSize: Int, vararg entries: Pair<String, ByteArray>) = File(tmp.root, name).apply {
        writeBytes(zip(
            "_legacy_hardware_identity.json" to """{"format":"XY-LEGACY-HARDWARE-CCI-1","game":"X","vanilla_title_id":"0x0004000000055D00","application_title_id":"0x000400000E4C3100"}""".toByteArray(),
            "_base_manifest.json" to """{"format":"XY-BASE-MANIFEST-1","display_name":"Pokémon X Legacy","files":[{"path":"romfs/a.bin","size":$fileSize}]}""".toByteArray(),
            *entries,
        ))
    }

    /** A 7z archive holding [entries]. */
    private fun sevenZip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val f = File(tmp.root, "part.7z")
        SevenZOutputFile(f).use { o ->
            for ((name, data) in entries) {
                o.putArchiveEntry(SevenZArchiveEntry().also { it.name = name })
                o.write(data)
                o.closeArchiveEntry()
            }
        }
        return f.readBytes().also { f.delete() }
    }

    /** A BPS patch from [source] to [target]: one target-read action carrying the whole target. */
    private fun bps(source: ByteArray, target: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun num(v: Long) = out.patchNumber(v)
        fun u32(v: Long) = out.littleU32(v)
        out.write("BPS1".toByteArray())
        num(source.size.toLong()); num(target.size.toLong()); num(0)
        num((target.size - 1L) shl 2 or 1)
        out.write(target)
        u32(CRC32().apply { update(source) }.value)
        u32(CRC32().apply { update(target) }.value)
        u32(CRC32().apply { update(out.toByteArray()) }.value)
        return out.toByteArray()
    }
}

/** A UPS/BPS variable-length number: seven bits a byte, the last byte marked by its top bit. */
private fun ByteArrayOutputStream.patchNumber(v: Long) {
    var x = v
    while (true) {
        val b = (x and 0x7f).toInt()
        x = x shr 7
        if (x == 0L) { write(b or 0x80); return }
        write(b)
        x--
    }
}

private fun ByteArrayOutputStream.littleU32(v: Long) = (0 until 4).forEach { write((v shr (8 * it)).toInt() and 0xff) }
