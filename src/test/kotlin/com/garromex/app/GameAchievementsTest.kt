package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.achievements.RetroAchievements
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

/** The game screen runs its game in the app's RetroAchievements session. */
@RunWith(RobolectricTestRunner::class)
class GameAchievementsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A GBA ROM's RA hash is its MD5: the game screen hands it to the session when the game starts.
     * The stand-in runtime signs no one in and loads no game, so the screen logs the refused load
     * and the session, signed out, holds no game before or after the screen closes.
     */
    @Test
    fun theGameScreenLoadsTheRomsHashAndTheStandInRefusesIt() {
        val rom = tmp.newFile("quest.gba").apply { writeBytes(ByteArray(0x400) { it.toByte() }) }
        val md5 = MessageDigest.getInstance("MD5").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            val logged = ShadowLog.getLogsForTag("garromex/ra").map { it.msg }
            assertTrue(logged.toString(), "game not loaded: $md5" in logged)
            assertNull(RetroAchievements.session.state.value.user)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
        assertNull(RetroAchievements.session.state.value.game)
    }
}
