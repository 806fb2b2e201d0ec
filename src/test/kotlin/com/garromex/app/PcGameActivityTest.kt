package com.garromex.app

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.garromex.app.companion.ui.theme.FontSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A PC game from the library's PC tool (behind the pc-games marker): it runs on the core and its companion window opens. */
@RunWith(RobolectricTestRunner::class)
class PcGameActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val kind = com.garromex.app.companion.data.activeGame

    /** The PC game sets the global game kind on resume, and the marker lies outside the test's app data. */
    @After fun restore() {
        com.garromex.app.companion.data.activeGame = kind
        File(AppStorage.root(app), "features/pc-games").delete()
    }

    private fun <T> waitFor(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun thePcToolStartsAGameThatRunsItsFramesAndOpensItsCompanionWindow() {
        FontSource.current = AndroidFonts(app)
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        File(AppStorage.root(app), "features/pc-games").apply { parentFile!!.mkdirs() }.writeText("")
        val ini = File(PcGames.gamesDir(app), "Quest/Game.ini").apply { parentFile!!.mkdirs() }
        ini.writeText("[Game]\nTitle=Quest\n")
        File(PcGames.coresDir(app), PcGames.CORE_NAME).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))

        val library = Robolectric.buildActivity(LibraryActivity::class.java,
            Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")).setup()
        library.get().tapText("PC GAMES")
        library.get().launcher.menu!!.items.single { it.label == "Quest" }.onClick()
        val intent = shadowOf(library.get()).nextStartedActivity
        library.destroyAndSettle()
        assertEquals(PcGameActivity::class.java.name, intent.component?.className)
        assertEquals(ini.path, intent.getStringExtra(PcGameActivity.EXTRA_GAME))

        val controller = Robolectric.buildActivity(PcGameActivity::class.java, intent).setup()
        val game = controller.get()
        // The GL view joins once the prepare thread has the core, the preloads and the save backup;
        // the test drives its renderer as the GL thread would.
        val gl = waitFor { views(game.window.decorView).filterIsInstance<GLSurfaceView>().firstOrNull() }
        val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer")
            .apply { isAccessible = true }.get(gl) as GLSurfaceView.Renderer
        // The mailbox reads the core only while the game is resumed, posting to the main looper
        // after each SystemClock.sleep, which Robolectric returns from at once: paused, it stays
        // quiet and the looper can be idled.
        controller.pause()
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 640, 480)
        repeat(3) { renderer.onDrawFrame(null) }
        assertFalse(game.upperTexts().toString(), "LOADING..." in game.upperTexts())
        assertEquals(listOf(0, 0, 640, 480), PcCore.pcPicture()!!.toList())

        // A tap of BACK opens the companion window over the running game.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(game.upperTexts().toString(), "CLOSE GAME" in game.upperTexts())

        // CLOSE GAME saves the resume state on the GL thread, then stops the core and finishes.
        game.tapText("CLOSE GAME")
        waitFor { game.isFinishing.takeIf { it } }
        assertTrue(PcGames.resumeState(app, ini).isFile)
        controller.stop().destroyAndSettle()
    }

    @Test
    fun aBattleFromTheMailboxRatesEachSidesMovesOnTheGamesOwnTypeTable() {
        val game = File(app.filesDir, "Quest").apply { mkdirs() }
        // The game's table: WATER hits FIRE for double, FIRE hits WATER for half.
        val json = """{"typeTable": [{"id": 1, "name": "FIRE", "weak": [2]}, {"id": 2, "name": "WATER", "resist": [1]}],
            "party": [{"species": "EMBERPUP", "level": 9, "hp": 0, "totalhp": 30, "types": [1]}],
            "battle": {"menu": "fight", "trainer": true,
              "player": [{"partyIndex": 0, "species": "EMBERPUP", "hp": 12, "totalhp": 30, "types": [1],
                "moves": [{"name": "EMBER", "type": 1, "power": 40, "pp": 20, "total": 25}, {"name": "GROWL", "type": 1, "power": 0}]}],
              "foes": [{"species": "PUDDLEFIN", "hp": 20, "totalhp": 20, "types": [2, 2],
                "moves": [{"name": "BUBBLE", "type": 2, "power": 20}]}]}}"""

        val view = PcCompanion(game, app.filesDir).snapshot(json)!!

        assertEquals("FNT", view.party.single().status)
        assertEquals(3, view.battleInputState)
        assertEquals(true, view.isTrainerBattle)
        val (ember, growl) = view.battlePlayer.single().moves
        assertEquals(listOf("PUDDLEFIN" to 50), ember.vs.map { it.foe to it.pct })
        assertEquals(emptyList<Any>(), growl.vs)
        assertEquals(listOf("EMBERPUP" to 200), view.battleOpponent.single().moves.single().vs.map { it.foe to it.pct })
        assertEquals(1L, view.battlePlayer.single().personality)
    }
}
