package com.garromex.app

import android.content.Context
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.i18n.L10n
import java.io.File
import java.text.Normalizer
import org.json.JSONObject

/**
 * Per-ROM cover art, screenshots, videos and game information, fetched from
 * ScreenScraper and stored one folder per ROM (named after the ROM file) under [root]:
 *
 * ```
 * media/{rom}/
 *   box.img box3d.img screenshot.img title.img wheel.img
 *   fanart.img cart.img video.mp4 info.json
 * ```
 */
object GameMedia {
    /** The folder holding every ROM's media. */
    fun root(context: Context): File = File(AppStorage.root(context), "media")

    /** The folder holding one ROM's fetched media. */
    fun dir(root: File, rom: File): File = File(root, rom.name)

    /** The file the given kind would be stored at for [rom], whether or not it exists. */
    fun file(root: File, rom: File, kind: Kind): File = File(dir(root, rom), kind.file)

    /**
     * An empty file counts as absent.
     */
    fun existing(root: File, rom: File, kind: Kind): File? =
        file(root, rom, kind).takeIf { it.isFile && it.length() > 0 }

    fun info(root: File, rom: File): Info? {
        // Corrupt JSON is caught below and treated the same as no info.
        val f = File(dir(root, rom), "info.json").takeIf { it.isFile } ?: return null
        return runCatching {
            val o = JSONObject(f.readText())
            Info(
                name = o.jsonString("name"),
                synopsis = o.jsonString("synopsis"),
                released = o.jsonString("released"),
                developer = o.jsonString("developer"),
                publisher = o.jsonString("publisher"),
                genre = o.jsonString("genre"),
                players = o.jsonString("players"),
                rating = o.jsonString("rating"),
                found = o.optBoolean("found", true),
                checkedAt = o.optLong("checkedAt"),
                incomplete = o.optBoolean("incomplete"),
                videos = o.optBoolean("videos"),
                system = o.optInt("system")
            )
        }.getOrNull()
    }

    /**
     * put with a null value removes the key in save, so absent fields come back here as "" and are
     * turned into null.
     */
    private fun JSONObject.jsonString(key: String): String? = optString(key).ifBlank { null }

    /** Removes everything fetched for [rom] — media files and info — so the next
     * scrape starts from scratch. A no-op when nothing was ever fetched. */
    fun forget(root: File, rom: File) {
        dir(root, rom).deleteRecursively()
    }

    /**
     * Fetches one ROM's media. A game ScreenScraper does not know comes back
     * [Result.NOT_FOUND], and the miss is remembered so it is not asked again
     * for a while.
     *
     * [replace] re-downloads every file even when it is already on disk. A game
     * cached under a possibly wrong system ([staleMatch]) is re-scraped the same
     * way, its old files removed first.
     */
    @Synchronized
    fun fetch(
        root: File,
        rom: File,
        account: ScreenScraperClient.Account,
        label: String,
        videos: Boolean,
        replace: Boolean
    ): Result {
        // A missing or unparsable info.json reads as null, so both lead to a fresh lookup.
        val cached = info(root, rom)
        val stale = !replace && staleMatch(root, rom, cached)
        // A miss with no checkedAt reads it as 0 and is retried at once.
        if (!replace && !stale && cached != null) {
            // A hit is reused unless some download failed or videos are now wanted too.
            if (cached.found && !cached.incomplete && (cached.videos || !videos)) {
                return Result.CACHED
            }
            // A miss is trusted until NOT_FOUND_RETRY_MS has passed.
            if (!cached.found && System.currentTimeMillis() - cached.checkedAt < NOT_FOUND_RETRY_MS) {
                return Result.NOT_FOUND
            }
        }
        val category = GameTitles.platformOf(rom) { null }
        // 3DS and Wii images are not hashed; only their size is sent.
        val hashes = (if (category != RomCategory.N3DS && category != RomCategory.WII) {
            ScreenScraperClient.RomHashes.of(rom)
        } else {
            ScreenScraperClient.RomHashes("", "", "", rom.length())
        }) ?: return Result.FAILED
        val systems = systemsOf(rom, category)
        val found = find(account, hashes, systems, rom.name, label, baseGameTitle(rom))
        // What was already on disk may be a different game's, so it makes way.
        if (stale) forget(root, rom)
        // The folder is made again after forget deleted it.
        val dir = dir(root, rom).also { it.mkdirs() }
        if (found == null) {
            // The miss is remembered, so it is not asked again on every call.
            JSONObject().put("found", false).put("checkedAt", System.currentTimeMillis())
                .also { writeInfo(dir, it) }
            return Result.NOT_FOUND
        }
        // The fourth letter of the ROM's game code names its region.
        val letter = RomIdentity.gameCode(rom)?.getOrNull(3)
        // A stale re-scrape overwrites like replace, although its folder was already emptied.
        save(dir, found.game, letter, videos, replace || stale, found.system)
        return Result.FETCHED
    }

    /**
     * Whether [known] is a hit cached without its system (0) for an NDS, 3DS or
     * Wii ROM; such a hit may be the wrong game and is scraped again.
     */
    fun staleMatch(root: File, rom: File, known: Info? = info(root, rom)): Boolean {
        // fetch always records the non-zero id it matched under, so only hits saved without a
        // system are flagged.
        if (known == null || !known.found || known.system != 0) return false
        return GameTitles.platformOf(rom) { null }
            .let { it == RomCategory.NDS || it == RomCategory.N3DS || it == RomCategory.WII }
    }

    /**
     * The game behind a ROM: by hash and file name first, then by [label], and
     * last by [baseTitle] when one is known — each tried on every system in
     * [systems], in order.
     */
    fun find(
        account: ScreenScraperClient.Account,
        hashes: ScreenScraperClient.RomHashes,
        systems: List<Int>,
        fileName: String,
        label: String,
        baseTitle: String?
    ): Match? {
        // For 3DS and Wii the hashes are empty, but the file name still allows a lookup by ROM.
        // The lookup is skipped only when all four are empty.
        if (listOf(hashes.crc32, hashes.md5, hashes.sha1, fileName).any { it.isNotEmpty() }) {
            for (system in systems)
                ScreenScraperClient.gameByRom(account, hashes, system, fileName)
                    ?.let { return Match(it, MatchedBy.HASH, system) }
        }
        // Every system is tried by hash before any system is tried by name. A hash hit on a later
        // system therefore beats a name hit on an earlier one.
        for (system in systems)
            searchFirst(account, label, system)?.let { return Match(it, MatchedBy.NAME, system) }
        if (baseTitle == null) return null
        for (system in systems)
            searchFirst(account, baseTitle, system)?.let { return Match(it, MatchedBy.BASE_GAME, system) }
        return null
    }

    /**
     * Media that fail to download are counted and recorded as incomplete, not
     * retried; the count is returned.
     */
    fun save(
        dir: File,
        game: ScreenScraperClient.Game,
        letter: Char?,
        videos: Boolean,
        replace: Boolean,
        system: Int = 0
    ): Int {
        // save can be called without fetch, so it makes the folder itself.
        dir.mkdirs()
        val regions = regionOrder(letter)
        var missing = 0
        for (kind in Kind.entries) {
            if (kind == Kind.VIDEO && !videos) continue
            // A kind the game has no media for is neither counted as missing nor cleared from
            // disk.
            val media = pick(game.medias, kind, regions) ?: continue
            // Any file already there, even an empty one, is kept unless replace is set.
            if (!replace && File(dir, kind.file).isFile) continue
            // A failed download sets "incomplete", so the next fetch without replace downloads
            // only the files still absent.
            if (!ScreenScraperClient.download(media.url, File(dir, kind.file))) missing++
        }
        val locale = L10n.language.locale
        JSONObject()
            .put("id", game.id)
            .put("found", true)
            .put("checkedAt", System.currentTimeMillis())
            .put("incomplete", missing > 0)
            .put("videos", videos)
            .put("system", system)
            .put("name", firstOf(game.names, regions + "ss"))
            .put("synopsis", game.synopsis[locale] ?: game.synopsis["en"]
                ?: game.synopsis.values.firstOrNull())
            .put("released", firstOf(game.released, regions))
            .put("developer", game.developer)
            .put("publisher", game.publisher)
            .put("genre", game.genres.take(2).joinToString(" / ").ifEmpty { null })
            .put("players", game.players)
            .put("rating", game.rating)
            .also { writeInfo(dir, it) }
        return missing
    }

    private fun writeInfo(dir: File, o: JSONObject) {
        val tmp = File(dir, "info.json.tmp")
        tmp.writeText(o.toString())
        // The whole object goes to a temporary file and is then renamed into place, so info()
        // never parses a half-written info.json.
        tmp.renameTo(File(dir, "info.json"))
    }

    /**
     * The best search hit for [name] on [system]: among hits whose names match,
     * an exact one first, else the first.
     */
    private fun searchFirst(account: ScreenScraperClient.Account, name: String, system: Int): ScreenScraperClient.Game? {
        // A blank name sends no search.
        val query = fold(name).trim().ifBlank { return null }
        val hits = ScreenScraperClient.search(account, query, system)
            .filter { nameMatches(query, it) }
        return hits.firstOrNull { exactName(query, it) } ?: hits.firstOrNull()
    }

    /** Accent folding: POKÉMON and POKEMON must meet. */
    private fun fold(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")

    /**
     * The words that tell two games apart. Bracketed tags are dropped, runs of
     * single letters are joined into one word, and common words are left out.
     */
    private fun tellingWords(text: String): List<String> {
        // Example: "S.W.A.T. Kats (U) [!]" has its tags dropped, gives s, w, a, t, kats, and the
        // single letters join into "swat", so the result is [swat, kats]. "Pokemon - Emerald
        // Version" leaves only [emerald].
        val words = fold(text).lowercase()
            .replace(Regex("\\([^)]*\\)|\\[[^\\]]*\\]"), " ")
            .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
            .fold(mutableListOf<String>() to "") { (out, run), word ->
                if (word.length == 1) out to run + word
                else {
                    if (run.isNotEmpty()) out += run
                    out += word
                    out to ""
                }
            }.let { (out, run) -> if (run.isNotEmpty()) out + run else out }
        // Words shared by many titles tell no game apart.
        return words.filter { it !in COMMON_WORDS }
    }

    /** Whether some name of [game] holds every telling word of [query]: longer
     * words anywhere in it, words of up to two letters as whole words. */
    internal fun nameMatches(query: String, game: ScreenScraperClient.Game): Boolean {
        // A query made only of common words, such as "Pokemon Version", matches nothing.
        val words = tellingWords(query).ifEmpty { return false }
        return game.names.values.any { name ->
            val text = fold(name).lowercase().filter { it.isLetterOrDigit() }
            val given = tellingWords(name).toSet()
            words.all { if (it.length > 2) it in text else it in given }
        }
    }

    /** Whether some name of [game] has exactly the telling words of [query]. */
    internal fun exactName(query: String, game: ScreenScraperClient.Game): Boolean {
        val words = tellingWords(query).toSet()
        // Two empty word sets would compare equal, so an empty query is never exact.
        return words.isNotEmpty() && game.names.values.any { tellingWords(it).toSet() == words }
    }

    /**
     * The ScreenScraper system ids to ask, in order: GB 9, GBC 10, GBA 12,
     * NDS 15, Wii 16, 3DS 17. For Game Boy ROMs the cartridge header's CGB flag
     * decides: 0xC0 (Color only) asks Color first, anything else Game Boy first.
     */
    private fun systemsOf(rom: File, platform: RomCategory?): List<Int> = when (platform) {
        RomCategory.NDS -> listOf(15)
        RomCategory.N3DS -> listOf(17)
        RomCategory.WII -> listOf(16)
        RomCategory.GB, RomCategory.GBC -> {
            // CGB flag at header offset 0x143
            val byte = RomArchive.readAt(rom, 0x143L, 1)
                ?.firstOrNull()?.toInt()?.and(0xFF) ?: 0
            if (byte == 0xC0) listOf(10, 9) else listOf(9, 10)
        }
        else -> listOf(12)
    }

    private fun baseGameTitle(rom: File): String? = baseGameTitle(RomIdentity.gameCode(rom))

    /** The retail title belonging to a game code's first three letters, to
     * search by when the ROM's own name finds nothing. */
    fun baseGameTitle(code: String?): String? = when (code?.take(3)) {
        "BPE" -> "Pokemon Emerald Version"
        "BPR" -> "Pokemon FireRed Version"
        "BPG" -> "Pokemon LeafGreen Version"
        "AXP" -> "Pokemon Sapphire Version"
        "AXV" -> "Pokemon Ruby Version"
        else -> null
    }

    /** Media regions to prefer, by the region letter of the ROM's game code. */
    internal fun regionOrder(letter: Char?): List<String> = when (letter) {
        'F' -> listOf("fr", "eu", "wor", "us", "ss", "jp")
        'D' -> listOf("de", "eu", "wor", "us", "ss", "jp")
        'S' -> listOf("sp", "eu", "wor", "us", "ss", "jp")
        'I' -> listOf("it", "eu", "wor", "us", "ss", "jp")
        'J' -> listOf("jp", "wor", "us", "eu", "ss")
        'P' -> listOf("eu", "wor", "us", "ss", "jp")
        else -> listOf("us", "wor", "eu", "ss", "jp")
    }

    /**
     * The media of the first of [kind]'s types that has any: the first preferred
     * region's, else one without a region, else the first.
     */
    internal fun pick(
        medias: List<ScreenScraperClient.Media>,
        kind: Kind,
        regions: List<String>
    ): ScreenScraperClient.Media? {
        // Each kind's types are listed in order of preference.
        for (type in kind.types) {
            val ofType = medias.filter { it.type == type }
            if (ofType.isEmpty()) continue
            // Type order wins over region order: with WHEEL, a "wheel-hd" from "jp" is taken
            // before a "wheel" from "us". Within the chosen type, the order is the preferred
            // regions, then a media with an empty region, then the first listed.
            return regions.firstNotNullOfOrNull { region -> ofType.firstOrNull { it.region == region } }
                ?: ofType.firstOrNull { it.region.isEmpty() }
                ?: ofType.first()
        }
        return null
    }

    /** The value of the first preferred region present, else any value. */
    private fun firstOf(byRegion: Map<String, String>, regions: List<String>): String? =
        regions.firstNotNullOfOrNull { byRegion[it] } ?: byRegion.values.firstOrNull()

    data class Info(
        val name: String?,
        val synopsis: String?,
        val released: String?,
        val developer: String?,
        val publisher: String?,
        val genre: String?,
        val players: String?,
        val rating: String?,
        /** False when no game was found for this ROM. */
        val found: Boolean = true,
        val checkedAt: Long = 0,
        /** Some media downloads did not land. */
        val incomplete: Boolean = false,
        /** Whether trailers were part of this fetch. */
        val videos: Boolean = false,
        /** The ScreenScraper system the game was found under; 0 when not recorded. */
        val system: Int = 0
    )

    /**
     * These file names are what earlier fetches left on disk. Renaming one makes those files
     * unreachable.
     */
    enum class Kind(val file: String, val types: List<String>) {
        BOX("box.img", listOf("box-2D")),
        BOX_3D("box3d.img", listOf("box-3D")),
        SCREENSHOT("screenshot.img", listOf("ss")),
        TITLE("title.img", listOf("sstitle")),
        WHEEL("wheel.img", listOf("wheel-hd", "wheel", "wheel-carbon")),
        FANART("fanart.img", listOf("fanart")),
        CART("cart.img", listOf("support-2D")),
        VIDEO("video.mp4", listOf("video-normalized", "video"))
    }

    enum class Result { FETCHED, CACHED, NOT_FOUND, NOT_SIGNED_IN, FAILED }

    /** A found game, how it was matched and the system it was found under. */
    class Match(val game: ScreenScraperClient.Game, val by: MatchedBy, val system: Int = 0)

    enum class MatchedBy { HASH, NAME, BASE_GAME }

    /**
     * The entries are lowercase and unaccented because they are compared after fold and lowercase.
     */
    private val COMMON_WORDS = setOf("pokemon", "version", "the", "and", "of")

    /** How long a miss is trusted before asking again: a week. */
    private const val NOT_FOUND_RETRY_MS = 7L * 24 * 3600 * 1000
}
