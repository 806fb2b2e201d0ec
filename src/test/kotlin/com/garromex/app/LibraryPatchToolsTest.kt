package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import java.io.File
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
        val out = java.io.ByteArrayOutputStream()
        fun num(v: Long) {
            var x = v
            while (true) {
                val b = (x and 0x7f).toInt()
                x = x shr 7
                if (x == 0L) { out.write(b or 0x80); return }
                out.write(b)
                x--
            }
        }
        fun u32(v: Long) = (0 until 4).forEach { out.write((v shr (8 * it)).toInt() and 0xff) }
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
}
