package com.garromex.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.SharedCoverPicker
import com.garromex.app.companion.ui.SharedCoverSource
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * A ScreenScraper box-art result is just a downloaded file - wrap its absolute
 * path into a [SteamGridDbClient.Icon] (id -2) so it flows through [CoverPicker]
 * the same way as SteamGridDB icons.
 */
fun screenScraperIcon(file: java.io.File) = SteamGridDbClient.Icon(
    id = -2,
    url = file.absolutePath,
    thumb = file.absolutePath,
    authorSteam64 = null,
    authorName = "ScreenScraper",
)

/** Same idea as [screenScraperIcon] (id -1), for a RetroAchievements box-art URL. */
fun raBoxArtIcon(url: String) = SteamGridDbClient.Icon(
    id = -1,
    url = url,
    thumb = url,
    authorSteam64 = null,
    authorName = "RetroAchievements",
)

private fun SteamGridDbClient.GameHit.toShared() =
    SharedSteamGridDbClient.GameHit(id, name)

private fun SteamGridDbClient.Icon.toShared() = SharedSteamGridDbClient.Icon(
    id = id,
    url = url,
    thumb = thumb,
    authorSteam64 = authorSteam64,
    authorName = authorName,
)

/**
 * Copies all five fields, so the sentinel ids -1 and -2 and file-path urls survive the round trip
 * through the shared picker.
 */
private fun SharedSteamGridDbClient.Icon.toAndroid() = SteamGridDbClient.Icon(
    id = id,
    url = url,
    thumb = thumb,
    authorSteam64 = authorSteam64,
    authorName = authorName,
)

/** Pick a cover icon for one ROM. Android wrapper around the shared picker. */
@Composable
fun CoverPicker(
    rom: java.io.File,
    displayName: String,
    source: CoverSource?,
    allowTextGames: Boolean,
    subtitle: String?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onPick: (SteamGridDbClient.Icon) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on source, so the same adapter survives recomposition and is rebuilt only when a
    // different source arrives; a null source passes null.
    val sharedSource = remember(source) { source?.let { CoverSourceAdapter(it) } }
    // onPick converts back, so callers only ever receive Android Icons.
    SharedCoverPicker(
        rom = rom,
        displayName = displayName,
        source = sharedSource,
        searchable = allowTextGames,
        detail = subtitle,
        m = m,
        small = small,
        onPick = { icon -> onPick(icon.toAndroid()) },
        onDismiss = onDismiss,
    )
}

/** Exposes an existing Android CoverSource through the shared picker interface. */
private class CoverSourceAdapter(private val delegate: CoverSource) : SharedCoverSource<File> {
    /**
     * A getter rather than a stored copy, so each read reflects the delegate's current value.
     */
    override val steamGridDb: Boolean get() = delegate.steamGridDb

    override fun gameFor(rom: File): SharedSteamGridDbClient.GameHit? =
        delegate.gameFor(rom)?.toShared()

    override fun search(term: String): List<SharedSteamGridDbClient.GameHit> =
        delegate.search(term).map { it.toShared() }

    override fun icons(gameId: Int): List<SharedSteamGridDbClient.Icon> =
        delegate.icons(gameId).map { it.toShared() }

    override fun thumbBytes(url: String): ByteArray? = delegate.thumbBytes(url)

    /**
     * Both box-art lookups keep null as null, so a missing result stays absent in the shared
     * picker.
     */
    override fun raBoxArt(rom: File): SharedSteamGridDbClient.Icon? =
        delegate.raBoxArt(rom)?.toShared()

    override fun screenScraperBoxArt(rom: File): SharedSteamGridDbClient.Icon? =
        delegate.screenScraperBoxArt(rom)?.toShared()
}

/**
 * The library's [CoverSource]: SteamGridDB's search and icons with the user's key, the
 * RetroAchievements box art with the Web API key, and the ScreenScraper box art of the signed-in
 * account (fetched into the game's media). The tree holds no table of SteamGridDB games known by
 * ROM, so [gameFor] knows none and the picker searches by the game's name.
 */
class LibraryCoverSource(private val context: Context, private val prefs: Prefs) : CoverSource {
    private val gridKey: String? get() = prefs.steamGridDbApiKey?.takeIf { it.isNotBlank() }

    override val steamGridDb: Boolean get() = gridKey != null

    override fun gameFor(rom: File): SteamGridDbClient.GameHit? = null

    override fun search(term: String): List<SteamGridDbClient.GameHit> =
        gridKey?.let { key -> SharedSteamGridDbClient.searchGames(key, term).map { SteamGridDbClient.GameHit(it.id, it.name) } }.orEmpty()

    override fun icons(gameId: Int): List<SteamGridDbClient.Icon> =
        gridKey?.let { key -> SharedSteamGridDbClient.listIcons(key, gameId).map { it.toAndroid() } }.orEmpty()

    /** A ScreenScraper box art is a file of the game's media; the rest are remote. */
    override fun thumbBytes(url: String): ByteArray? =
        if (url.startsWith("/")) runCatching { File(url).readBytes() }.getOrNull() else SharedSteamGridDbClient.fetchBytes(url)

    override fun raBoxArt(rom: File): SteamGridDbClient.Icon? =
        prefs.raWebApiKey?.takeIf { it.isNotBlank() }?.let { SharedRaBoxArt.boxArtUrl(rom.toOkioPath(), it) }?.let(::raBoxArtIcon)

    override fun screenScraperBoxArt(rom: File): SteamGridDbClient.Icon? {
        val account = prefs.screenScraperAccount ?: return null
        val root = GameMedia.root(context)
        GameMedia.fetch(root, rom, account, GameTitles.label(context, prefs, rom), videos = false, replace = false)
        return GameMedia.existing(root, rom, GameMedia.Kind.BOX)?.let(::screenScraperIcon)
    }
}
