package com.garromex.app

import okio.Path.Companion.toOkioPath
import java.io.File

/**
 * One library cover fetched for [CoverSync]: ScreenScraper's box art first, then the
 * RetroAchievements box art, then a SteamGridDB icon, each only with its own account or key.
 */
object CoverArtSync {

    /** [UNKNOWN_GAME] is the picker's and the sync panel's "not supported"; a fetch here never gives it. */
    enum class Status { FETCHED, REPLACED, KEPT, ALREADY_CACHED, MANUAL_COVER, UNKNOWN_GAME, FETCH_FAILED, NO_API_KEY }

    /** One run's ScreenScraper account; [stopped] is the refusal that ended ScreenScraper for the rest of the run. */
    class ScreenScraperPass(val account: ScreenScraperClient.Account?) {
        @Volatile var stopped: ScreenScraperClient.ApiException? = null

        companion object {
            fun of(prefs: Prefs) = ScreenScraperPass(prefs.screenScraperAccount)
        }
    }

    /** Fetches [rom]'s cover into [dest]; a manual or present cover is left alone unless [replace]. */
    fun fetchOne(
        rom: File,
        dest: File,
        prefs: Prefs,
        replace: Boolean,
        pass: ScreenScraperPass,
        mediaRoot: File,
        name: String,
    ): Status {
        val had = dest.exists()
        if (!replace && prefs.romCoverManual(rom)) return Status.MANUAL_COVER
        if (!replace && had) return Status.ALREADY_CACHED
        val raKey = prefs.raWebApiKey?.takeIf { it.isNotBlank() }
        val gridKey = prefs.steamGridDbApiKey?.takeIf { it.isNotBlank() }
        if (pass.account == null && raKey == null && gridKey == null) return Status.NO_API_KEY
        val tmp = File(dest.parentFile, "${dest.name}.part")
        val source = when {
            screenScraper(rom, tmp, pass, mediaRoot, name, replace) -> "screenscraper"
            raKey != null && SharedRaBoxArt.boxArtUrl(rom.toOkioPath(), raKey)
                ?.let { ScreenScraperClient.download(it, tmp) } == true -> "retroachievements"
            gridKey != null && SharedSteamGridDbClient.searchGames(gridKey, name).firstOrNull()
                ?.let { SharedSteamGridDbClient.fetchCover(gridKey, SharedSteamGridDbGames.Game(it.id, it.name), tmp.toOkioPath()) } == true -> "steamgriddb"
            else -> null
        }
        if (source == null || !tmp.renameTo(dest)) {
            tmp.delete()
            return if (had) Status.KEPT else Status.FETCH_FAILED
        }
        prefs.setRomCoverSource(rom, source)
        return if (had) Status.REPLACED else Status.FETCHED
    }

    /** The game's box art from its ScreenScraper media; a refusal that ends the run sets [ScreenScraperPass.stopped]. */
    private fun screenScraper(rom: File, out: File, pass: ScreenScraperPass, mediaRoot: File,
                              name: String, replace: Boolean): Boolean {
        val account = pass.account ?: return false
        if (pass.stopped != null) return false
        val result = try {
            GameMedia.fetch(mediaRoot, rom, account, name, videos = false, replace = replace)
        } catch (e: ScreenScraperClient.ApiException) {
            if (e.fatal) pass.stopped = e
            return false
        }
        if (result != GameMedia.Result.FETCHED && result != GameMedia.Result.CACHED) return false
        val box = GameMedia.existing(mediaRoot, rom, GameMedia.Kind.BOX) ?: return false
        return runCatching { box.copyTo(out, overwrite = true) }.isSuccess
    }
}
