/*
 * Compose screens for cover art: a picker overlay that asks a SharedCoverSource for a ROM's
 * fetched art and known game, then opens that game's icons, searches by name, or shows a message.
 * A settings page stores the two API keys in Prefs and starts a sync, and a panel renders a
 * CoverSync's progress and log. The picker keeps all its state in remembered MutableStates and
 * passes them to openGame and searchGames. Both run through runPicker, which sets busy and error
 * around a coroutine on the composition's scope. Remote thumbnails load once per URL through one
 * file-level LRU cache shared by every picker.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.garromex.app.Prefs
import com.garromex.app.CoverArtSync
import com.garromex.app.CoverSync
import com.garromex.app.SharedSteamGridDbClient
import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * File-level, so decoded thumbnails keyed by URL outlive any one picker and are reused when the
 * grid scrolls back or the picker reopens, instead of being downloaded again.
 */
private val remoteThumbCache = LockedLru<String, ImageBitmap>(200)

/** A RetroAchievements box-art URL shaped as a picker [SharedSteamGridDbClient.Icon]. */
fun sharedRaBoxArtIcon(url: String): SharedSteamGridDbClient.Icon =
    SharedSteamGridDbClient.Icon(id = -1, url = url, thumb = url, authorSteam64 = null, authorName = "RetroAchievements")

/**
 * "Replace cover" overlay: fetches the ROM's art and its known game through [source] and opens that game's icons,
 * else searches by name (SteamGridDB only) or shows the empty state; [onPick] gets the chosen icon.
 *
 * [source] null → no key yet (notice in the body). [searchable] true shows SAVING COVER… and disables the buttons;
 * otherwise [detail], when set, is shown under the list.
 */
@Composable
fun <T> SharedCoverPicker(
    rom: T,
    displayName: String,
    source: SharedCoverSource<T>?,
    searchable: Boolean,
    detail: String?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onPick: (SharedSteamGridDbClient.Icon) -> Unit,
    onDismiss: () -> Unit,
) {
    // Coroutines started by runPicker run on this scope, so they are cancelled when the picker
    // leaves composition.
    val scope = rememberCoroutineScope()
    // False when source is null, which also hides the search row and keeps the effect from ever
    // searching.
    val steamGridDb = source?.steamGridDb == true
    val noKey = tr("Add a SteamGridDB or RetroAchievements Web API key in Settings > Cover Art first.")
    val query = remember { mutableStateOf(displayName) }
    // Starts true when a source exists, so the first frame shows LOADING… rather than an empty box
    // before the effect runs.
    val busy = remember { mutableStateOf(source != null) }
    // With no source, busy is false and no icons can appear, so the body's when falls through to
    // this notice.
    val error = remember { mutableStateOf(if (source == null) noKey else null) }
    // Null means no search has run; an empty list means a search found nothing. Only a non-empty
    // list shows the game list or the OTHER GAMES button.
    val results = remember { mutableStateOf<List<SharedSteamGridDbClient.GameHit>?>(null) }
    // The game whose icons are shown; null means the body shows search results or only the fetched
    // art.
    val picked = remember { mutableStateOf<SharedSteamGridDbClient.GameHit?>(null) }
    /** The game [source] already knows for this ROM; its icons open straight away. */
    val preferred = remember { mutableStateOf<SharedSteamGridDbClient.GameHit?>(null) }
    // Icons of the picked game, replaced on every openGame and cleared by searches and OTHER
    // GAMES.
    val icons = remember { mutableStateOf<List<SharedSteamGridDbClient.Icon>>(emptyList()) }
    // Fetched art tiles, set once by the effect; each stays null when its lookup fails or finds
    // nothing.
    val raAsset = remember { mutableStateOf<SharedSteamGridDbClient.Icon?>(null) }
    val sgAsset = remember { mutableStateOf<SharedSteamGridDbClient.Icon?>(null) }

    // Fetch the ROM's art and known game, then open that game's icons, else search (or the empty state).
    LaunchedEffect(source) {
        if (source == null) return@LaunchedEffect // no key yet: the notice says so
        // Each lookup is wrapped in runCatching, so a failing one just leaves its slot null. The
        // three run in sequence, so the choice below sees all three results.
        sgAsset.value = runCatching {
            withContext(Dispatchers.IO) { screenScraperBoxArtLookup(source, rom) }
        }.getOrNull()
        raAsset.value = runCatching {
            withContext(Dispatchers.IO) { raBoxArtLookup(source, rom) }
        }.getOrNull()
        preferred.value = runCatching {
            withContext(Dispatchers.IO) { gameForLookup(source, rom) }
        }.getOrNull()
        // Choice order: known game, then fetched art alone, then a name search (SteamGridDB only),
        // then the empty message. For example, no known game but an RA asset clears busy, and the
        // grid shows that single tile.
        val target = preferred.value
        if (target != null) {
            // openGame launches its own coroutine on scope and keeps busy true until the icons
            // arrive, so this effect returns straight away.
            openGame(picked, source, icons, preferred, raAsset, sgAsset, error, scope, busy, target)
        } else if (raAsset.value != null || sgAsset.value != null) {
            busy.value = false
        } else if (steamGridDb) {
            searchGames(picked, icons, source, query, results, error, scope, busy)
        } else {
            // Both are set so the when in the body reaches its error branch instead of the
            // spinner.
            busy.value = false
            error.value = tr("NO COVER FOR THIS GAME YET")
        }
    }

    // Fetched art shows unless another game is drilled in; a drilled-in game's icons follow it.
    val bound = preferred.value
    // Fetched art shows while nothing is picked or the picked game is the preferred one.
    // The ScreenScraper box art comes first, then RA art, then the drilled-in icons. For example, the
    // preferred game with both assets and 5 icons gives 7 tiles.
    val visibleIcons =
        (if (picked.value == null || picked.value == bound) listOfNotNull(sgAsset.value, raAsset.value) else emptyList()) +
            if (picked.value != null) icons.value else emptyList()
    OptionOverlay(
        onDismiss = onDismiss,
        modifier = Modifier.widthIn(max = 1100.dp).fillMaxHeight(0.92f),
    ) {
        Column(Modifier.fillMaxSize()) {
            // Locale.ROOT makes the uppercased game name independent of the device language.
            OptionTitleWindow(
                title = tr("REPLACE COVER"),
                metrics = m,
                title2 = picked.value?.name?.uppercase(Locale.ROOT),
            )
            Spacer(Modifier.height(m.u * 4))
            // weight(1f) gives the list window the height left under the title, which keeps the
            // bottom button row on screen.
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
                Column(Modifier.fillMaxSize()) {
                    if (steamGridDb) {
                        Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.CenterVertically) {
                            OptionTextField(
                                value = query.value,
                                onValueChange = { query.value = it },
                                m = small,
                                modifier = Modifier.weight(1f),
                                label = tr("game name"),
                            )
                            // Searches whatever text is in the field now. It is disabled while
                            // busy or saving, so two searches can't overlap.
                            OptionButton(tr("SEARCH"), small, { searchGames(picked, icons, source, query, results, error, scope, busy) }, active = !busy.value && !searchable)
                        }
                        Spacer(Modifier.height(m.u * 4))
                    }
                    // Takes the height between the search row and the buttons. If no branch below
                    // matches, it stays empty.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Order matters: the spinner beats everything, the game list shows only
                        // before a game is picked, and the error text shows only when no icons are
                        // visible.
                        when {
                            // searchable forces SAVING COVER… even when icons or results are
                            // loaded, so nothing can be picked twice.
                            busy.value || searchable -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                RockingPokeBall(Modifier.size(m.u * 28))
                                Spacer(Modifier.height(m.u * 4))
                                GbaText(tr(if (searchable) "SAVING COVER…" else "LOADING…"), OptionColors.label, OptionColors.labelShadow, m)
                            }
                            picked.value == null && results.value != null && results.value!!.isNotEmpty() ->
                                CoverGameList(results.value!!, m) { hit ->
                                    openGame(picked, source, icons, preferred, raAsset, sgAsset, error, scope, busy, hit)
                                }
                            // visibleIcons can only fill after the effect passes its null check or
                            // after a search, which needs a source, so source is non-null here.
                            visibleIcons.isNotEmpty() -> CoverIconGrid(visibleIcons, source!!, m, small, onPick)
                            error.value != null -> GbaText(error.value.orEmpty(), OptionColors.label, OptionColors.labelShadow, m, maxLines = 3)
                        }
                    }
                    // Hidden while saving, when the spinner explains the state instead.
                    detail?.takeIf { !searchable }?.let {
                        Spacer(Modifier.height(m.u * 2))
                        GbaText(it, OptionColors.value, OptionColors.valueShadow, small)
                    }
                    Spacer(Modifier.height(m.u * 4))
                    Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                        // Shown only after drilling into a game that came from a non-empty search
                        // list. A known game opened straight away leaves results null, so there is
                        // no list to go back to.
                        if (picked.value != null && !results.value.isNullOrEmpty()) {
                            OptionButton(tr("OTHER GAMES"), m, {
                                // Clearing picked makes the game-list branch match again. The
                                // fetched art stays hidden meanwhile, because that branch comes
                                // before the grid.
                                picked.value = null
                                icons.value = emptyList()
                                error.value = null
                            }, active = !busy.value && !searchable)
                        }
                        Spacer(Modifier.weight(1f))
                        // Disabled only while saving; a slow load can still be cancelled.
                        OptionButton(tr("CANCEL"), m, onDismiss, active = !searchable)
                    }
                }
            }
        }
    }
}

/** Run a picker action with the shared busy/error bookkeeping. */
private fun runPicker(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Set before launching, so the next frame shows the spinner and any stale message is gone.
    busy.value = true
    error.value = null
    scope.launch {
        // Any exception from block maps to one fixed message. Messages that block sets itself,
        // such as NO ICONS, survive because error is reset only at the start.
        runCatching { block() }.onFailure { error.value = tr("COULDN'T REACH SteamGridDB") }
        // Runs after block whether it succeeded or failed, so the spinner always stops.
        busy.value = false
    }
}

/** Drill into [hit]'s icons; says so when it has none and no fetched art stands in for them. */
private fun <T> openGame(
    picked: MutableState<SharedSteamGridDbClient.GameHit?>,
    source: SharedCoverSource<T>?,
    icons: MutableState<List<SharedSteamGridDbClient.Icon>>,
    preferred: MutableState<SharedSteamGridDbClient.GameHit?>,
    raAsset: MutableState<SharedSteamGridDbClient.Icon?>,
    sgAsset: MutableState<SharedSteamGridDbClient.Icon?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    hit: SharedSteamGridDbClient.GameHit,
) = runPicker(scope, busy, error) {
    // Set before the fetch, so the title already shows the game's name while its icons load.
    picked.value = hit
    icons.value = withContext(Dispatchers.IO) { iconsForGame(source, hit) }
    // Empty icons count as an error unless this is the preferred game and fetched art can fill the
    // grid. For example, the preferred game with no icons and an RA asset shows one tile. A
    // searched game with no icons shows the message, because fetched art is hidden for
    // non-preferred picks.
    if (icons.value.isEmpty() && (hit != preferred.value || (raAsset.value == null && sgAsset.value == null))) {
        error.value = tr("NO ICONS FOR THIS GAME YET")
    }
}

/** Search for [query]'s name, resetting the drilled-in game + icons first. */
private fun <T> searchGames(
    picked: MutableState<SharedSteamGridDbClient.GameHit?>,
    icons: MutableState<List<SharedSteamGridDbClient.Icon>>,
    source: SharedCoverSource<T>?,
    query: MutableState<String>,
    results: MutableState<List<SharedSteamGridDbClient.GameHit>?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = runPicker(scope, busy, error) {
    // Clears the drilled-in game so the list branch can show the new hits.
    picked.value = null
    icons.value = emptyList()
    // Calls the two-argument searchGames overload, not this function again.
    results.value = withContext(Dispatchers.IO) { searchGames(source, query) }
    // Null and empty are treated alike; a query of "  Emerald " gives NO GAMES MATCH "Emerald".
    if (results.value.isNullOrEmpty()) error.value = tr("NO GAMES MATCH \"{0}\"", query.value.trim())
}

/**
 * Lists search hits under a WHICH GAME? caption; tapping a row hands that hit to onPick. The
 * LazyColumn takes the height left under the caption.
 */
@Composable
private fun CoverGameList(
    list: List<SharedSteamGridDbClient.GameHit>,
    metrics: GbaTextMetrics,
    onPick: (SharedSteamGridDbClient.GameHit) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        GbaText(tr("WHICH GAME?"), OptionColors.muted, OptionColors.mutedShadow, metrics, Modifier.padding(horizontal = metrics.u * 8))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Every row but the last gets a divider; three hits give dividers under rows 0 and 1.
            itemsIndexed(list) { index, hit ->
                OptionLine(
                    label = hit.name, value = null, selected = false, m = metrics,
                    divider = index < list.lastIndex,
                    onClick = { onPick(hit) },
                )
            }
        }
    }
}

/**
 * Lays icons out in as many columns at least 104dp wide as the width allows. Tapping a tile hands
 * that icon to onPick.
 */
@Composable
private fun <T> CoverIconGrid(
    list: List<SharedSteamGridDbClient.Icon>,
    source: SharedCoverSource<T>,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    onPick: (SharedSteamGridDbClient.Icon) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(metrics.u * 4),
        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
    ) {
        // Lazy grid keys must be unique within the list, so every icon passed in needs a distinct
        // id.
        items(list, key = { it.id }) { icon ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(icon) }
                    .padding(metrics.u * 2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Loads the icon's thumb URL, not its full url, so the grid fetches only the
                // preview image.
                SharedRemoteThumb(icon.thumb, source, metrics)
                Spacer(Modifier.height(metrics.u * 1))
                // A null author still renders, with an empty name after "by".
                GbaText(tr("by {0}", icon.authorName.orEmpty()), OptionColors.muted, OptionColors.mutedShadow, small)
            }
        }
    }
}

/** A square remote thumbnail; loads off the main thread and caches by URL. */
@Composable
internal fun <T> SharedRemoteThumb(url: String, source: SharedCoverSource<T>, metrics: GbaTextMetrics) {
    // Starts from the cached bitmap for url if there is one, and the block returns early in that
    // case, so cached thumbs draw on the first frame with no fetch.
    val bitmap by produceKeyedState<ImageBitmap?>(remoteThumbCache.get(url), url) {
        if (value != null) return@produceKeyedState
        val fetched = withContext(Dispatchers.IO) { decodeRemoteThumb(source, url) }
        // Only successful decodes are cached. A null result keeps the spinner up and lets a later
        // composition try the URL again.
        if (fetched != null) remoteThumbCache.set(url, fetched)
        value = fetched
    }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(PixelRoundedShape(metrics.u * 3))
            .background(OptionColors.imageWell)
            .drawWithContent {
                // The frame is drawn after the content, so it sits on top of the image edges.
                drawContent()
                // The frame width is one metrics unit in pixels, used for both layers.
                val px = metrics.u.toPx()
                drawLayeredFrame(listOf(OptionColors.frameDark to px, OptionColors.frameLight to px), px * 3)
            },
        contentAlignment = Alignment.Center,
    ) {
        val loaded = bitmap
        // FilterQuality.None scales without smoothing, so pixel art stays sharp, and Fit keeps the
        // whole image inside the square.
        if (loaded == null) RockingPokeBall(Modifier.size(metrics.u * 14)) else Image(
            bitmap = loaded,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Progress view for a [CoverSync]: a status line, the shared pixel [SetupProgressBar] and a per-ROM log
 * (green for fetched or replaced). Shows nothing until a sync has run.
 */
@Composable
fun SharedCoverSyncPanel(
    sync: CoverSync,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    // Renders nothing until a sync is running or has left log entries.
    if (!sync.running && sync.log.isEmpty()) return
    OptionListWindow(m, modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = m.u * 4)) {
            // Counts FETCHED and REPLACED entries, the same two statuses that tint draws in green.
            val fetched = sync.log.count { it.second == CoverArtSync.Status.REPLACED || it.second == CoverArtSync.Status.FETCHED }
            GbaText(
                when {
                    // Running states are checked first. A finished replace run with total 10 and 3
                    // fetched shows DONE — 3 NEW, 7 UNCHANGED.
                    sync.running && sync.replace -> tr("REPLACING COVERS… {0} / {1}", sync.index, sync.total)
                    sync.running -> tr("FETCHING COVERS… {0} / {1}", sync.index, sync.total)
                    sync.replace -> tr("DONE — {0} NEW, {1} UNCHANGED", fetched, sync.total - fetched)
                    else -> tr("DONE — {0} ROM(S) CHECKED, {1} NEW COVER(S)", sync.total, fetched)
                },
                OptionColors.label, OptionColors.labelShadow, m,
            )
            Spacer(Modifier.height(m.u * 3))
            // The total > 0 guard avoids dividing by zero before a sync knows its size; index 5 of
            // 20 gives 0.25.
            SetupProgressBar(fraction = if (sync.total > 0) sync.index.toFloat() / sync.total else 0f, m = m)
            Spacer(Modifier.height(m.u * 3))
            // Each log entry pairs a ROM code with its status. The code takes the spare width and
            // the status label sits on the right.
            for ((code, status) in sync.log) {
                Row(Modifier.fillMaxWidth().padding(vertical = small.u), verticalAlignment = Alignment.CenterVertically) {
                    GbaText(code, OptionColors.label, OptionColors.labelShadow, small, Modifier.weight(1f))
                    GbaText(label(status), tint(status), OptionColors.labelShadow, small)
                }
            }
        }
    }
}

/**
 * Cover-art settings page: RetroAchievements and SteamGridDB key fields with GET KEY links ([onOpenUrl]); SAVE
 * stores the keys, calls [onDone] and starts a fetch; CLEAR and REPLACE ALL show once keys exist, and the live
 * [SharedCoverSyncPanel] sits underneath.
 */
@Composable
fun SharedCoverArtSettingsPage(
    prefs: Prefs,
    sync: CoverSync,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onOpenUrl: (String) -> Unit,
    onStartSync: (Boolean) -> Unit,
    onRequestReplaceAll: () -> Unit,
    onDone: () -> Unit = {},
) {
    // Fields start from the stored keys, or empty text when none is stored.
    val sgKey = remember { mutableStateOf(prefs.steamGridDbApiKey ?: "") }
    val raKey = remember { mutableStateOf(prefs.raWebApiKey ?: "") }
    // Reflects what is stored, not what is typed, and changes only on SAVE or CLEAR, so CLEAR and
    // REPLACE ALL don't appear while typing.
    val hasKeys = remember { mutableStateOf(prefs.steamGridDbApiKey != null || prefs.raWebApiKey != null) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            GbaText(
                tr(
                    "Library covers are fetched once per ROM and kept on-device — nothing is bundled in the app. " +
                        "RetroAchievements has box art for every game with a set, SteamGridDB icons for FireRed, Emerald and " +
                        "the supported hacks; box art wins where there are both. Each needs your own free key: tap GET KEY, " +
                        "copy it from that page, paste it below and tap SAVE. Long-press a game for REPLACE COVER to pick another.",
                ),
                OptionColors.muted, OptionColors.mutedShadow, small,
                Modifier.padding(horizontal = m.u * 4), maxLines = Int.MAX_VALUE)
        }
        Spacer(Modifier.height(m.u * 4))
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = m.u * 4)) {
                CoverKeyLabel(tr("{0} WEB API KEY", "RetroAchievements"), m, small) { onOpenUrl("https://retroachievements.org/settings?tab=applications") }
                OptionTextField(value = raKey.value, onValueChange = { raKey.value = it }, m = small, label = tr("paste key here"))
                Spacer(Modifier.height(m.u * 4))
                CoverKeyLabel(tr("{0} API KEY", "SteamGridDB"), m, small) { onOpenUrl("https://www.steamgriddb.com/profile/preferences/api") }
                OptionTextField(value = sgKey.value, onValueChange = { sgKey.value = it }, m = small, label = tr("paste key here"))
                Spacer(Modifier.height(m.u * 4))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                    // SAVE persists both keys, calls onDone and starts a fetch.
                    OptionButton(tk(if (sync.running) "FETCHING…" else "SAVE"), m, {
                        // Writes the field text as typed, even when empty. hasKeys is then
                        // recomputed from what Prefs returns, so whether an empty field counts as
                        // a key is up to Prefs.
                        prefs.steamGridDbApiKey = sgKey.value
                        prefs.raWebApiKey = raKey.value
                        hasKeys.value = prefs.steamGridDbApiKey != null || prefs.raWebApiKey != null
                        onDone()
                        // Starts the sync only after the keys are written, so it reads the new
                        // ones.
                        onStartSync(false)
                    }, value = true, active = !sync.running)
                    if (hasKeys.value) {
                        // Empties both fields and the stored keys, then hides itself along with
                        // REPLACE ALL; no sync is started.
                        OptionButton(tk("CLEAR"), m, {
                            sgKey.value = ""
                            raKey.value = ""
                            prefs.steamGridDbApiKey = null
                            prefs.raWebApiKey = null
                            hasKeys.value = false
                            onDone()
                        }, active = !sync.running)
                        Spacer(Modifier.weight(1f))
                        // The spacer before it pushes REPLACE ALL to the right edge. The replace
                        // run itself is requested through onRequestReplaceAll.
                        OptionButton(tk("REPLACE ALL"), m, onRequestReplaceAll, active = !sync.running)
                    }
                }
            }
        }
        Spacer(Modifier.height(m.u * 4))
        SharedCoverSyncPanel(sync, m, small)
    }
}

/** Cover key field caption: label + GET KEY link to the provider's API-key page. */
@Composable
private fun CoverKeyLabel(text: String, metrics: GbaTextMetrics, small: GbaTextMetrics, onClick: () -> Unit) {
    // Shows a caption with a small GET KEY button beside it; the button only calls onClick.
    Row(Modifier.padding(vertical = metrics.u * 2), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        GbaText(text, OptionColors.label, OptionColors.labelShadow, metrics)
        Spacer(Modifier.width(metrics.u * 6))
        OptionButton(tr("GET KEY"), small, onClick)
    }
}

/**
 * The when has no else, so a new Status value won't compile until it gets a label here.
 */
private fun label(status: CoverArtSync.Status): String = when (status) {
    CoverArtSync.Status.FETCHED -> tr("FETCHED")
    CoverArtSync.Status.REPLACED -> tr("REPLACED")
    CoverArtSync.Status.KEPT -> tr("KEPT (NO NEW ART)")
    CoverArtSync.Status.ALREADY_CACHED -> tr("CACHED")
    CoverArtSync.Status.MANUAL_COVER -> tr("MANUAL")
    CoverArtSync.Status.UNKNOWN_GAME -> tr("NOT SUPPORTED")
    CoverArtSync.Status.FETCH_FAILED -> tr("NO ICON FOUND")
    CoverArtSync.Status.NO_API_KEY -> tr("NO API KEY")
}

/**
 * The two success statuses get the fixed green, the two failure statuses the value color, and
 * every other status the muted color.
 */
private fun tint(status: CoverArtSync.Status): Color = when (status) {
    CoverArtSync.Status.FETCHED, CoverArtSync.Status.REPLACED -> Color(0xFF208038)
    CoverArtSync.Status.FETCH_FAILED, CoverArtSync.Status.NO_API_KEY -> OptionColors.value
    else -> OptionColors.muted
}
