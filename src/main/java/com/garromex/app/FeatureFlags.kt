package com.garromex.app

import android.content.Context
import android.os.Build
import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.data.BlockedGames
import com.garromex.app.companion.data.PmdRed
import com.garromex.app.companion.data.save.SaveEditorHacks
import java.io.File

/**
 * Central feature switches. Marker-gated keys read an optional file at
 * `<storage-root>/features/<name>`; the key is ON while that file exists.
 */
object FeatureFlags {

    /**
     * Always on; the context parameter is not read.
     */
    fun raProxy(context: Context): Boolean = true

    fun screenScraper(context: Context): Boolean = true

    /** Coop features; marker-gated. */
    fun coop(context: Context): Boolean = marker(context, "coop")

    /** Nintendo Wii; currently always off. */
    fun wii(): Boolean = false

    /** Ready-made per-game control profiles. */
    fun gameKits(context: Context): Boolean = true

    /** Nintendo 3DS: available from Android 10 (API 29) on. */
    fun n3ds(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun modernLook(context: Context): Boolean = true

    fun gameSettings(context: Context): Boolean = true

    fun settingsPlus(context: Context): Boolean = true

    fun homeTab(context: Context): Boolean = true

    fun spoilerFree(context: Context): Boolean = true

    fun shinyHunt(context: Context): Boolean = true

    fun missions(context: Context): Boolean = true

    /**
     * ON only while features/pc-games exists as a file.
     */
    fun pcGames(context: Context): Boolean = marker(context, "pc-games")

    /**
     * ON only while features/cloudsync exists as a file.
     */
    fun cloudSync(context: Context): Boolean = marker(context, "cloudsync")

    fun saveEditorHacks(context: Context): Boolean = true

    /** The Pokémon Mystery Dungeon Red save editor. */
    fun mysteryDungeon(context: Context): Boolean = true

    /**
     * Copies a snapshot of the current values into FlaggedFeatures. The copies do not follow later
     * marker changes unless this is called again.
     */
    fun applyBatches(context: Context) {
        FlaggedFeatures.settingsPlus = settingsPlus(context)
        FlaggedFeatures.modernLook = modernLook(context)
        FlaggedFeatures.gameSettings = gameSettings(context)
        FlaggedFeatures.homeTab = homeTab(context)
        FlaggedFeatures.shinyHunt = shinyHunt(context)
        FlaggedFeatures.spoilerFree = spoilerFree(context)
        FlaggedFeatures.missions = missions(context)
    }

    fun applySaveEditorHacks(context: Context) {
        SaveEditorHacks.enabled = saveEditorHacks(context)
    }

    fun applyMysteryDungeon(context: Context) {
        PmdRed.enabled = mysteryDungeon(context)
    }

    /** "Allow games currently blocked". Marker-only; ON turns
     * [BlockedGames.enforced] off. Default OFF = enforced. */
    fun allowBlocked(context: Context): Boolean = marker(context, "allow-blocked")

    /**
     * Inverted: enforcement stays on unless the allow-blocked marker file exists.
     */
    fun applyBlocked(context: Context) {
        BlockedGames.enforced = !allowBlocked(context)
    }

    /**
     * Any failure while resolving the storage root or checking the file reads as OFF. A directory
     * with the marker's name does not count, because only a regular file passes isFile.
     */
    private fun marker(context: Context, name: String): Boolean = try {
        File(File(AppStorage.root(context), "features"), name).isFile
    } catch (t: Throwable) {
        false
    }
}
