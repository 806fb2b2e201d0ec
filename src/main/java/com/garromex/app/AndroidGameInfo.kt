package com.garromex.app

import android.content.Context
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.companion.data.BestEffort
import com.garromex.app.companion.data.BestEffortStore
import com.garromex.app.companion.data.BlockedGames
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.kits.OfficialKitCatalogs
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsSaves
import okio.Path.Companion.toOkioPath
import java.io.File
import java.util.Date

/**
 * Gathers the sections of the Info panel for a ROM on Android.
 */
internal object AndroidGameInfo {

    /**
     * With hashes false, hash, crc, supported, kit and official all stay null. The second-screen
     * row then shows "…", and no report link, best-effort pick or official kit is offered.
     */
    fun read(context: Context, prefs: Prefs, rom: File, hashes: Boolean): GameInfo {
        val title = GameTitles.label(context, prefs, rom)
        val code = RomIdentity.gameCode(rom)
        val hash = if (hashes) RomIdentity.sha1(rom) else null
        // A CRC that can't be computed becomes null, which also leaves the save-state section
        // without a directory.
        val crc = if (hashes) runCatching { SaveStates.crc32(rom) }.getOrNull() else null
        // A known SHA-1 names the game first; the header code is only the fallback.
        val baseTitle = hash?.let { GameTitles.BY_SHA1[it] } ?: GameInfoDetails.baseGame(code)
        val linked = RomFolder.isLinked(prefs, rom)
        val blocked = BlockedGames.forSha1(hash)
        val supported = if (hashes) CompanionSupport.isSupported(rom) else null
        // Which kit launches this ROM, if any; a failed lookup counts as none.
        val kit = if (hashes) runCatching { CompanionSupport.kitFor(rom, crc, hash) }.getOrNull() else null
        // An unsupported game with no kit may still have one in the official
        // catalog, looked up only while game kits are enabled.
        val official = if (hashes && supported == false && kit == null &&
            blocked == null && FeatureFlags.gameKits(context)
        ) runCatching {
            // A catalog that fails to load or match counts as no official kit.
            OfficialKitCatalogs.load(System.currentTimeMillis(), OfficialKitSync::fetch)
                .match(hash, crc, "1.7.1-beta.2")
        }.getOrNull() else null
        // The best-effort screen kept for an unsupported game, if any.
        val guessed = if (supported == false && blocked == null)
            // supported is null whenever hashes is false, so a stored best-effort screen is only
            // loaded after hashing.
            BestEffortStore.load(hash) else null
        val guessedTitle = guessed?.let { BestEffort.candidate(it.id)?.title }
        val common = buildList {
            add(tr("NAME") to title)
            add(tr("GAME") to (baseTitle ?: tr("Unknown")))
            add(
                tr("SECOND SCREEN") to when {
                    !hashes -> "…"
                    kit != null && kit.official -> tr("With an official game kit: {0}", kit.info.name)
                    kit != null -> tr("With a game kit: {0} by {1}", kit.info.name, kit.info.author)
                    blocked != null -> tr("Removed at its developer's request")
                    official != null -> tr("With its official game kit (GET THE KIT): {0} {1}", official.first.title, official.second.version)
                    supported == true -> tr("Supported")
                    guessed != null && guessed.full -> tr("Supported (best effort, as {0})", guessedTitle ?: "?")
                    guessed != null -> tr("Partly (best effort, as {0})", guessedTitle ?: "?")
                    else -> tr("Not supported")
                },
            )
            // Positions are shown from 1, so the first recent path reads "#1".
            if (rom.absolutePath in prefs.recentRomPaths())
                add(tr("LAST PLAYED") to tr("#{0} in recent games", prefs.recentRomPaths().indexOf(rom.absolutePath) + 1))
            // Where the cover the library shows came from, if there is one.
            add(
                tr("COVER") to when {
                    // A manual pick is reported even if its file is gone. Otherwise a missing file
                    // reads as no cover, whatever source is recorded.
                    prefs.romCoverManual(rom) -> tr("Picked by you")
                    !coverFile(context, rom).isFile -> tr("None")
                    prefs.romCoverSource(rom) == "SCREENSCRAPER" -> tr("From ScreenScraper")
                    prefs.romCoverSource(rom) == "RETROACHIEVEMENTS" -> tr("From RetroAchievements")
                    else -> tr("From SteamGridDB")
                },
            )
        }
        val rows = common
        val card = GameInfoDetails.rom(
            file = rom.name,
            console = rom.parentFile?.name ?: "?",
            source = when {
                linked -> tr("Your ROMs folder (played in place)")
                else ->
                    prefs.romSourcePath(rom)?.let { tr("Imported from {0}", it) }
                        ?: tr("Imported")
            },
            size = sizeLabel(rom.length()),
            modified = dateLabel(rom.lastModified()),
            headerTitle = RomIdentity.headerTitle(rom),
            header = code ?: "?",
            revision = RomIdentity.revision(rom),
            crc32 = crc,
            sha1 = hash,
        )
        // A 3DS cart's saves are found by its title ID; other carts use the
        // app's save location.
        val cartId = if (rom.extension.lowercase() in N3dsCart.EXTENSIONS)
            N3dsCart.header(rom)?.titleId else null
        // A 3DS file whose header or title ID can't be read falls back to the app's save location.
        val savesCard = if (cartId != null)
            GameInfoDetails.save(
                title = N3dsSaves.mainFile(N3dsSaves.root(context), cartId).toOkioPath(),
                backups = N3dsSaves.backups(context, cartId).map { path ->
                    // Each backup is listed by the directory it sits in.
                    path.parentFile.toOkioPath()
                },
                dateText = ::dateLabel,
                sizeText = ::sizeLabel,
                canShow = false,
            )
        else run {
            val save = SavesLocation.saveFor(context, prefs, rom)
            GameInfoDetails.save(
                title = save.toOkioPath(),
                backups = GameSaves.backups(
                    (save.parentFile ?: SavesLocation.dir(context, prefs)).toOkioPath(),
                    save.nameWithoutExtension,
                ),
                dateText = ::dateLabel,
                sizeText = ::sizeLabel,
            )
        }
        val states = GameInfoDetails.states(
            crc?.let { SaveStates.of(context, it).files.directory },
            ::dateLabel,
        )
        // A support request is offered only for an unsupported game that no
        // kit, block or full best-effort screen already covers.
        val reportUrl = if (supported == false && guessed?.full != true &&
            blocked == null && kit == null && official == null
        ) RomSupportRequest.url(rom, hash) else null
        // Best effort is offered for an unsupported, unblocked game whose code
        // BestEffort can try.
        val gamePick = if (hash != null && supported == false && blocked == null &&
            code != null && BestEffort.canTry(code)
        ) GameInfo.GamePick(hash, code, guessed?.id) else null
        // A blocked game is only reported when no kit plays it.
        return GameInfo(
            title, listOf(
                GameInfo.Section(tr("GAME"), rows),
                card, savesCard, states,
                GameInfo.Section("RetroAchievements", achievementRows(rom, hashes)),
            ),
            reportUrl, if (guessed != null) hash else null, gamePick, blocked?.takeIf { kit == null },
            official?.first?.id,
        )
    }

    /**
     * What RetroAchievements says about this ROM: its set, the player's
     * progress when signed in, and the hash it was looked up by.
     */
    private fun achievementRows(rom: File, hashes: Boolean): List<Pair<String, String>> = buildList {
        val ra = RetroAchievements
        // Unavailability is reported ahead of the skipped-hash placeholder.
        if (!ra.available || !hashes) {
            add(tr("SET") to if (!ra.available) tr("Unavailable") else "…")
            return@buildList
        }
        val hash = RomIdentity.raHash(rom)
        val gameId = hash?.let(ra::lookupGameId)
        add(
            tr("SET") to when {
                // A null ID, including one for a ROM that gave no hash, reads as unreachable; 0
                // means no set for this hash.
                gameId == null -> tr("Couldn't reach RetroAchievements")
                gameId == 0 -> tr("None for this ROM")
                else -> tr("Game #{0}", gameId)
            },
        )
        // Progress is only fetched for a real set; the null and 0 cases stop here.
        if (gameId != null && gameId > 0) {
            add(
                tr("UNLOCKED") to when {
                    !ra.accountSaved -> tr("Sign in (Settings > RetroAchievements) to see yours")
                    else -> when (val progress = ra.progress(RomIdentity.raConsole(rom))) {
                        null -> tr("Couldn't load your progress")
                        else -> when (val p = progress[gameId]) {
                            null -> tr("None yet")
                            else -> when {
                                // With no known total only the unlocked count is shown, so a line
                                // like "3 of 0" never appears.
                                p.total <= 0 -> "" + p.unlocked
                                else -> tr(
                                    "{0} of {1}",
                                    p.unlocked, p.total,
                                ) + if (p.unlockedHardcore > 0)
                                    " · " + tr("{0} hardcore", p.unlockedHardcore)
                                else ""
                            }
                        }
                    }
                },
            )
        }
        // The hash is labelled by the algorithm that made it.
        if (hash != null) add(
            (if (RomIdentity.isNds(rom)) tr("RA HASH") else "MD5") to hash,
        )
    }

    /**
     * Where the library cover for [rom] lives, keyed by the file name.
     */
    private fun coverFile(context: Context, rom: File): File =
        File(File(AppStorage.root(context), "covers"), rom.name + ".png")

    /**
     * Binary units: 1_572_864 bytes gives "1.5 MB", 1536 gives "1.5 KB", and 1023 stays "1023 B".
     * The decimal separator follows the default locale.
     */
    fun sizeLabel(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    /**
     * Medium date with short time, formatted in the device's default locale.
     */
    fun dateLabel(ms: Long): String =
        java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.MEDIUM,
            java.text.DateFormat.SHORT,
        ).format(Date(ms))
}
