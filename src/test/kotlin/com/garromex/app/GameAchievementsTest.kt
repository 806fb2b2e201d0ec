package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.achievements.RaNative
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.cheats.Cheat
import com.garromex.app.cheats.CheatStore
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

/** The game screen runs its game in the app's RetroAchievements session. */
@RunWith(RobolectricTestRunner::class)
class GameAchievementsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A GBA ROM's RA hash is its MD5: the game screen hashes it off the main thread and hands it to
     * the session's runtime once the game runs. The stand-in runtime signs no one in and loads no
     * game, so the session, signed out, holds no game before or after the screen closes.
     */
    @Test
    fun theGameScreenLoadsTheRomsHashAndTheStandInRefusesIt() {
        val rom = tmp.newFile("quest.gba").apply { writeBytes(ByteArray(0x400) { it.toByte() }) }
        val md5 = MessageDigest.getInstance("MD5").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        RaNative.lastLoadHash = null
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            waitFor { RaNative.lastLoadHash == md5 }
            assertNull(RetroAchievements.session.state.value.user)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
        assertNull(RetroAchievements.session.state.value.game)
    }

    /** A game played with its cheats on (the settings' cheat store) keeps achievement work idle: the runtime is only kept alive. */
    @Test
    fun aGamePlayedWithCheatsKeepsAchievementWorkIdle() {
        val app = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("cheat.gba").apply { writeBytes(ByteArray(0x400)) }
        CheatStore.forCrc(app.filesDir.toOkioPath(), SettingsActivity.cheatCrcOf(rom)).save(listOf(Cheat("MONEY", listOf("02025E90 0001869F"), enabled = true)))
        Prefs(app).cheatsEnabled = true
        RaNative.idling = false
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            waitFor { RaNative.idling }
        } finally {
            controller.pause().stop().destroyAndSettle()
            Prefs(app).cheatsEnabled = false
            RetroAchievements.cheats = false
        }
    }
}
