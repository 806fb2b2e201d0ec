package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.ui.XyDexNow
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.n3ds.Gen6Reader
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsNative
import com.garromex.app.n3ds.N3dsSaves
import com.garromex.app.n3ds.N3dsTexturePack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A 3DS game opened from the library runs on the game screen through N3dsNative (the stand-in engine). */
@RunWith(RobolectricTestRunner::class)
class N3dsGameTest {
    @get:Rule val tmp = TemporaryFolder()
    private val game = activeGame

    @After fun restore() { activeGame = game }

    /**
     * A Pokémon X (USA) cart image: an NCSD whose first partition is an NCCH, NoCrypto when [plain];
     * with [code], an ExeFS holding it as `.code` and an empty RomFS.
     */
    private fun cart(plain: Boolean = true, code: ByteArray? = null): File = tmp.newFile("x.3ds").apply {
        val b = ByteArray(if (code == null) 0x600 else 0x1800)
        "NCSD".toByteArray().copyInto(b, 0x100)
        for (i in 0 until 8) b[0x108 + i] = (N3dsCart.POKEMON_X_USA ushr (8 * i)).toByte()
        b[0x120] = 2
        "NCCH".toByteArray().copyInto(b, 0x500)
        for (i in 0 until 8) b[0x400 + 0x118 + i] = (N3dsCart.POKEMON_X_USA ushr (8 * i)).toByte()
        if (plain) b[0x400 + 0x18F] = 4
        if (code != null) {
            b[0x400 + 0x1A0] = 6                    // the ExeFS, 0xC00 past the NCCH
            ".code".toByteArray().copyInto(b, 0x1000)
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(0x100C, code.size)
            code.copyInto(b, 0x1200)
            b[0x400 + 0x1B0] = 8                    // the RomFS: IVFC with 0x200-byte blocks, level 3 with no files
            "IVFC".toByteArray().copyInto(b, 0x1400)
            b[0x1400 + 0x4C] = 9
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(0x160C, 0x28).putInt(0x161C, 0x50).putInt(0x1624, 0x60)
                .putInt(0x1630, -1).putInt(0x1634, -1)
        }
        writeBytes(b)
    }

    /** Opens the game screen as the library's PLAY does and runs [body] once the engine runs frames. */
    private fun withGame(code: ByteArray? = null, body: (GarroMexActivity, N3dsRunner) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, LibraryActivity.gameIntent(app, cart(code = code))).setup()
        val activity = controller.get()
        try {
            val runner = checkNotNull(activity.n3ds) { "not on the 3DS engine" }
            waitFor { runner.running }
            body(activity, runner)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
        assertTrue("leaving writes the resume state", activity.states.files.resumeFile.toFile().length() > 0)
    }

    @Test
    fun theGameRunsOnTheEngineAndAStateSavedLoadsBack() = withGame { activity, runner ->
        val frames = N3dsNative.frames()
        waitFor { N3dsNative.frames() > frames }
        assertEquals(N3dsCart.POKEMON_X_USA, runner.titleId)

        val at = Gen6Reader.POKEMON_X_USA.bag
        assertTrue(N3dsNative.writeMemory(at, byteArrayOf(5, 6)))
        activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true))
        assertTrue(activity.states.files.exists(0))
        N3dsNative.writeMemory(at, byteArrayOf(7, 7))
        activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.LOAD_STATE, true))
        assertArrayEquals(byteArrayOf(5, 6), N3dsNative.readMemory(intArrayOf(at, 2)))
    }

    @Test
    fun theCompanionShowsThePartyInTheGamesMemory() = withGame { activity, runner ->
        val c = Gen6Reader.POKEMON_X_USA
        val (stored, tail) = partyMon(25, 12, "PIKA")
        N3dsNative.writeMemory(c.party, stored)
        N3dsNative.writeMemory(c.party + c.partyStatsAt, tail)
        waitFor { runner.snapshot.value.party.isNotEmpty() }
        assertEquals(listOf(25 to 12), runner.snapshot.value.party.map { it.species to it.level })
        assertEquals(GameKind.POKEMON_X, runner.snapshot.value.game)

        activity.toggleGameCompanion()
        val tags = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        assertTrue(tags.toString(), "party-slot-0" in tags)
        assertTrue(activity.upperTexts().toString(), activity.upperTexts().any { "PIKA" in it })
        activity.closeCompanionWindow()
    }

    /** A mon in the first slot of a named PC box shows on BOXES. */
    @Test
    fun theCompanionShowsThePcBoxesInTheGamesMemory() {
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", "BOXES")
        withGame { activity, runner ->
            val c = Gen6Reader.POKEMON_X_USA
            val s = Gen6Reader.XY_SAVE
            N3dsNative.writeMemory(c.bag + s.boxLayout, "ROOMY".toByteArray(Charsets.UTF_16LE))
            N3dsNative.writeMemory(c.bag + s.box, partyMon(25, 12, "BOXY").first)
            waitFor { runner.snapshot.value.pcBoxes != null }
            val box = runner.snapshot.value.pcBoxes!!.boxes[0]
            assertEquals("ROOMY" to 25, box.name to box.mons[0]?.species)

            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-BOXES")
            assertTrue(activity.upperTexts().toString(), listOf("ROOMY", "BOXY").all { it in activity.upperTexts() })
            activity.closeCompanionWindow()
        }
    }

    /** The trainer's name and ID in the trainer block and the money in the misc save block reach the companion's snapshot (HOME's trainer rows). */
    @Test
    fun theCompanionReadsTheTrainerInTheGamesMemory() = withGame { _, runner ->
        val c = Gen6Reader.POKEMON_X_USA
        N3dsNative.writeMemory(c.myStatus, byteArrayOf(0x39, 0x30))
        N3dsNative.writeMemory(c.myStatus + c.nameAt, "SERENA".toByteArray(Charsets.UTF_16LE))
        N3dsNative.writeMemory(c.bag + Gen6Reader.XY_SAVE.misc + 8, byteArrayOf(0x8E.toByte(), 2))
        waitFor { runner.snapshot.value.trainer != null }
        assertEquals(Triple("SERENA", 12345, 654L), runner.snapshot.value.let { Triple(it.trainer?.name, it.trainer?.trainerId, it.money) })
    }

    /** A texture pack installed for the game (as `N3dsTexturePack.install` lays a pack's zip out) is handed to the engine at the start. */
    @Test
    fun anInstalledTexturePackIsUsedFromTheStart() {
        val zip = tmp.newFile("pack.zip").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("tex1_8x8_01.png")); it.write(ByteArray(8)) }
        }
        val root = N3dsSaves.root(RuntimeEnvironment.getApplication())
        N3dsTexturePack.install(zip, root, N3dsCart.POKEMON_X_USA)
        try {
            withGame { _, runner -> assertEquals(1, runner.texturePack?.textures) }
        } finally {
            N3dsTexturePack.remove(root, N3dsCart.POKEMON_X_USA)
        }
    }

    /**
     * With TM01 in the bag and the machine table in the cart's code, the ITEMS page's bar of the TM
     * rates the party (NOT ABLE: this cart holds no Pokédex tables).
     */
    @Test
    fun aTmInTheBagRatesThePartyOnTheItemsPage() {
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", "ITEMS")
        val known = intArrayOf(15, 0x151, 0x1D9, 0x15B, 0x2E, 0x5C)
        val code = ByteBuffer.allocate(105 * 2).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(105) { putShort(known.getOrElse(it) { 15 }.toShort()) } }.array()
        withGame(code) { activity, runner ->
            val c = Gen6Reader.POKEMON_X_USA
            val (stored, tail) = partyMon(25, 12, "PIKA")
            N3dsNative.writeMemory(c.party, stored)
            N3dsNative.writeMemory(c.party + c.partyStatsAt, tail)
            N3dsNative.writeMemory(c.bag + 0xBC0, byteArrayOf(0x48, 1, 1, 0))   // one TM01, item 328
            waitFor { XyDexNow.machineItems == setOf(328) && runner.snapshot.value.party.isNotEmpty() }

            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-ITEMS")
            activity.tapText("#328")
            waitFor { "NOT ABLE" in activity.upperTexts() }
            activity.closeCompanionWindow()
        }
    }

    @Test
    fun anEncryptedDumpDoesNotOpen() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, LibraryActivity.gameIntent(app, cart(plain = false))).setup()
        try {
            assertTrue(controller.get().isFinishing)
            assertEquals(null, controller.get().n3ds)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * A Gen 6 party mon as the game keeps it, encrypted under encryption constant 0 (blocks in
     * order): the 232 stored bytes and the 28 bytes of party stats.
     */
    private fun partyMon(species: Int, level: Int, nickname: String): Pair<ByteArray, ByteArray> {
        val d = ByteArray(Gen6Reader.PARTY_SIZE)
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(8, species.toShort())
        nickname.toByteArray(Charsets.UTF_16LE).copyInto(d, 64)
        d[236] = level.toByte()
        b.putShort(240, 30)
        b.putShort(242, 30)
        var sum = 0
        for (o in 8 until Gen6Reader.STORED_SIZE step 2) sum += b.getShort(o).toInt() and 0xffff
        b.putShort(6, sum.toShort())
        var state = 0L
        for (o in 8 until Gen6Reader.PARTY_SIZE step 2) {
            if (o == Gen6Reader.STORED_SIZE) state = 0L
            state = (state * 0x41C64E6D + 0x6073) and 0xffffffffL
            b.putShort(o, (b.getShort(o).toInt() xor (state ushr 16).toInt()).toShort())
        }
        return d.copyOf(Gen6Reader.STORED_SIZE) to d.copyOfRange(Gen6Reader.STORED_SIZE, Gen6Reader.PARTY_SIZE)
    }
}
