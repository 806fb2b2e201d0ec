/*
 * Compose screens for browsing shared save states, plus the settings file page.
 * SharedStatesFolderPage lists every game that has states, SharedStatesGamePage shows one game's
 * states as a grid, and SharedStatePreview shows one state in an overlay; each hands taps back
 * through callbacks. The pages hold no data of their own beyond scroll and focus state: the model,
 * game and entries come from the caller. Every thumbnail goes through SharedStateThumb and
 * rememberStateThumb, which load on the IO dispatcher keyed by path and `revision`, so the caller
 * raises `revision` to force pictures to reload after files change.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garromex.app.GameInfoDetails
import com.garromex.app.companion.SharedStatesBrowser
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Path

/** Label for a state slot: resume (-1) and boss retry (-2) have names,
 *  every other slot shows its number. */
fun sharedStateLabel(slot: Int): String = when (slot) {
    -1 -> tk("RESUME")
    -2 -> tk("BOSS RETRY")
    else -> tr("SLOT {0}", slot)
}

/** A state's thumbnail, loaded off the main thread; a new `revision`
 *  loads it again. Null while loading or without a file. */
@Composable
private fun rememberStateThumb(path: Path?, revision: Int): ImageBitmap? {
    // produceState restarts its producer when `path` or `revision` changes, but its value holder
    // is remembered without keys, so an old bitmap stays on screen until the new load finishes;
    // only the first composition starts at null.
    val bitmap by produceState<ImageBitmap?>(null, path, revision) {
        // A null path sets the value back to null without any IO, and a null from loadStateThumb
        // also leaves the placeholder showing.
        value = path?.let { withContext(Dispatchers.IO) { loadStateThumb(it) } }
    }
    return bitmap
}

/** One state thumbnail at its own aspect ratio, [width] wide unless
 *  [maxHeight] caps it; a muted placeholder while it loads or when there
 *  is none. Drawn pixel-exact. */
@Composable
private fun SharedStateThumb(path: Path?, revision: Int, width: Dp, modifier: Modifier = Modifier, maxHeight: Dp = Dp.Infinity) {
    val bitmap = rememberStateThumb(path, revision)
    // The frame takes the bitmap's own ratio, so a 240×160 picture gives 1.5, the same as the 3:2
    // placeholder. coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero.
    val aspect = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (3f / 2f) // placeholder at 3:2
    // Cap the width so the frame's height stays within `maxHeight`.
    val effWidth = if (maxHeight == Dp.Infinity) width else minOf(width, maxHeight * aspect)
    // With width 240dp, maxHeight 160dp and aspect 1.5, effWidth is min(240, 240) = 240dp. A
    // square picture gets min(240, 160) = 160dp, so the frame is 160×160 instead of 240 tall.
    Box(
        modifier = modifier.width(effWidth).aspectRatio(aspect),
        contentAlignment = Alignment.Center,
    ) {
        // Image and placeholder both fill the box at the same ratio, so the frame keeps its size
        // when the bitmap arrives. The placeholder's corner scales with width: 48dp wide gives
        // 1.2dp corners.
        if (bitmap != null) Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(aspect),
            // Fit the whole frame and keep its pixels sharp.
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
        else Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(OptionColors.muted.copy(alpha = 0.25f), PixelRoundedShape(effWidth / 40)),
        )
    }
}

/** Whole-tile pick target with the GBA focus ring. */
@Composable
private fun statePick(modifier: Modifier, onPick: () -> Unit): Modifier {
    // The interaction source is remembered per call site, so each tile tracks its own focus across
    // recompositions; statePick must therefore be called from composition, like any composable.
    val interaction = remember { MutableInteractionSource() }
    // The focus state read from the interaction source decides whether the ring is drawn.
    val focused by interaction.collectIsFocusedAsState()
    // indication = null turns off the default press effect, leaving the focus ring as the only
    // highlight. The same interaction source links clickable's focus to that ring.
    return modifier.gbaFocusRing(focused, PixelRoundedShape(4.dp)).clickable(interaction, indication = null, onClick = onPick)
}

/** Short date+time of a state, or empty when there is no formatter. */
private fun dateOf(dates: DeviceDates?, at: Long): String =
    dates?.shortDateTime(at).orEmpty()

/** The states page: the folder and its buttons, when any of them can be
 *  used, then a window listing every game that has states. */
@Composable
fun SharedStatesFolderPage(
    model: SharedStatesModel,
    revision: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onChange: (() -> Unit)? = null,
    onReset: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onOpenGame: (SharedStatesBrowser.GameStates) -> Unit,
) {
    // DeviceDates.current can be null; dateOf then yields empty strings instead of failing.
    val dates = DeviceDates.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // The folder window appears only when changing or copying is offered; an onReset alone
        // never shows it, since its button also needs the window.
        if (onChange != null || onCopy != null) {
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = m.u * 4)) {
                    GbaText(
                        tr("Where every game's save states and their pictures go, a folder for each game."),
                        OptionColors.label,
                        OptionColors.labelShadow,
                        small,
                        maxLines = Int.MAX_VALUE,
                    )
                    // The custom/default label and the note about moving states only make sense
                    // when the folder can be changed, so they share onChange's check.
                    if (onChange != null) {
                        GbaText(
                            tr("A folder of your own keeps them when the app is removed. Changing it moves the states already made."),
                            OptionColors.muted,
                            OptionColors.mutedShadow,
                            small,
                            Modifier.padding(top = m.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                        GbaText(
                            if (model.custom) tk("CUSTOM") else tk("DEFAULT"),
                            OptionColors.value,
                            OptionColors.valueShadow,
                            small,
                            Modifier.padding(top = m.u * 4),
                        )
                    }
                    // The folder path is shown whether or not it can be changed, cut to three
                    // lines.
                    GbaText(
                        model.rootDisplay,
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        small,
                        maxLines = 3,
                    )
                    // A non-null `moving` means a move is running; its value is shown as given in
                    // the progress text.
                    model.moving?.let { moving ->
                        GbaText(
                            tr("MOVING STATES… {0}", moving),
                            OptionColors.value,
                            OptionColors.valueShadow,
                            small,
                            Modifier.padding(top = m.u * 2),
                        )
                    }
                    Row(
                        Modifier.padding(vertical = m.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (onChange != null) {
                            // Both folder-changing buttons go inactive while a move runs, so a
                            // second move can't start over the first; COPY PATH stays usable.
                            OptionButton(tk("CHANGE FOLDER"), small, onChange, active = model.moving == null)
                        }
                        // Resetting to the default is offered only when a custom folder is in use.
                        if (model.custom && onReset != null) {
                            OptionButton(tk("USE DEFAULT"), small, onReset, active = model.moving == null)
                        }
                        if (onCopy != null) {
                            OptionButton(tk("COPY PATH"), small, onCopy)
                        }
                    }
                }
            }
            // The gap sits inside the check, so it appears only when the folder window does.
            Spacer(Modifier.height(m.u * 4))
        }
        // Now the games themselves.
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = m.u * 4)) {
                val games = model.games
                // null and empty are told apart: null means the scan hasn't reported yet, an empty
                // list means it found nothing.
                when {
                    games == null -> GbaText(
                        tr("LOOKING FOR STATES…"),
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        small,
                    )

                    games.isEmpty() -> GbaText(
                        tr("No save states yet. Make one in a game: the companion's STATES tab, or a hotkey."),
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        small,
                        maxLines = Int.MAX_VALUE,
                    )

                    else -> {
                        // The header total is the sum of each game's own byte count, formatted the
                        // same way as the per-game sizes below it.
                        val totalBytes = games.sumOf { it.bytes }
                        GbaText(
                            tr("{0} GAME(S) · {1}", games.size, GameInfoDetails.sizeLabel(totalBytes)),
                            OptionColors.muted,
                            OptionColors.mutedShadow,
                            small,
                        )
                        for (game in games) {
                            // statePick wraps the whole row, so a tap anywhere on thumbnail or
                            // text opens the game.
                            Row(
                                statePick(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = m.u * 4),
                                ) { onOpenGame(game) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The cover thumbnail is a fixed 48 units wide; its height follows
                                // the picture's ratio.
                                SharedStateThumb(game.cover, revision, m.u * 48)
                                Spacer(Modifier.width(m.u * 6))
                                // weight(1f) gives the text column whatever width is left after
                                // the thumbnail and spacer, so long names wrap instead of pushing
                                // the row wider.
                                Column(Modifier.weight(1f)) {
                                    // Unnamed games show their key, upper-cased with Locale.ROOT
                                    // so the result doesn't change with the device language.
                                    GbaText(
                                        game.name ?: tr("UNKNOWN GAME ({0})", game.key.uppercase(Locale.ROOT)),
                                        OptionColors.label,
                                        OptionColors.labelShadow,
                                        m,
                                        maxLines = 2,
                                    )
                                    GbaText(
                                        tr("{0} STATE(S) · {1}", game.states.size, GameInfoDetails.sizeLabel(game.bytes)),
                                        OptionColors.muted,
                                        OptionColors.mutedShadow,
                                        small,
                                    )
                                    // The date of the game's newest state; blank when there's no
                                    // date formatter.
                                    GbaText(
                                        dateOf(dates, game.newest),
                                        OptionColors.muted,
                                        OptionColors.mutedShadow,
                                        small,
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(m.u * 4))
            }
        }
    }
}

/** One game's states as a thumbnail grid. */
@Composable
fun SharedStatesGamePage(
    game: SharedStatesBrowser.GameStates,
    dirDisplay: String,
    revision: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onOpen: (SharedStatesBrowser.StateEntry) -> Unit,
    onDeleteAll: () -> Unit,
) {
    val dates = DeviceDates.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = m.u * 4)) {
                GbaText(
                    game.name ?: tr("UNKNOWN GAME ({0})", game.key.uppercase(Locale.ROOT)),
                    OptionColors.label,
                    OptionColors.labelShadow,
                    m,
                    maxLines = 2,
                )
                GbaText(
                    tr("{0} STATE(S) · {1}", game.states.size, GameInfoDetails.sizeLabel(game.bytes)),
                    OptionColors.muted,
                    OptionColors.mutedShadow,
                    small,
                )
                // The game's folder as given by the caller, cut to three lines.
                GbaText(dirDisplay, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 3)
                Row(Modifier.padding(vertical = m.u * 4)) {
                    OptionButton(tk("DELETE ALL"), small, onDeleteAll)
                }
                // As many columns (1 to 5) as fit the width, each cell the same width.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val gap = m.u * 6
                    // The gap is added on top because n cells need only n-1 gaps. With u = 1dp and
                    // 420dp available: (420+6)/(100+6) = 4.02, so 4 columns. Under 100dp the
                    // result is 0 and is raised to 1; very wide screens stop at 5.
                    val columns = ((maxWidth + gap) / (m.u * 100 + gap)).toInt().coerceIn(1, 5)
                    // Each cell gets an equal share after the gaps: (420 - 6×3) / 4 = 100.5dp in
                    // the example above.
                    val cellWidth = (maxWidth - gap * (columns - 1)) / columns
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        // chunked leaves the last row short; its cells keep cellWidth, so they
                        // line up under the columns above instead of stretching.
                        for (row in game.states.chunked(columns)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (state in row) {
                                    // The focus ring and tap target cover the whole cell:
                                    // thumbnail, label and date.
                                    Column(statePick(Modifier.width(cellWidth), onPick = { onOpen(state) })) {
                                        // No maxHeight here, so a tall picture makes its cell
                                        // taller; rows align to the top, so shorter cells in the
                                        // same row leave space below.
                                        SharedStateThumb(state.thumb, revision, cellWidth)
                                        GbaText(
                                            sharedStateLabel(state.slot),
                                            OptionColors.label,
                                            OptionColors.labelShadow,
                                            small,
                                            Modifier.padding(top = m.u * 2),
                                        )
                                        GbaText(
                                            dateOf(dates, state.savedAt),
                                            OptionColors.muted,
                                            OptionColors.mutedShadow,
                                            small,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(m.u * 4))
            }
        }
    }
}

/** One state, shown large in an overlay, with its game, date and size. */
@Composable
fun SharedStatePreview(
    game: SharedStatesBrowser.GameStates,
    state: SharedStatesBrowser.StateEntry,
    revision: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dates = DeviceDates.current
    // The overlay is at most 260 units wide, however large the screen.
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = m.u * 260)) {
        Column {
            // The title is the slot's label, and the title bar's back action closes the overlay,
            // the same as CLOSE.
            OptionTitleWindow(title = sharedStateLabel(state.slot), metrics = m, onBack = onDismiss)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = m.u * 4)) {
                    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.Center) {
                        // Width is the smaller of the space available and 240 units, with height
                        // capped at 160 units. With u = 1dp and 200dp available, a 1.5 picture is
                        // 200×133; a square one becomes 160×160.
                        SharedStateThumb(state.thumb, revision, minOf(maxWidth, m.u * 240), maxHeight = m.u * 160)
                    }
                    // Unlike the other pages, an unnamed game shows only its upper-cased key, with
                    // no UNKNOWN GAME wording.
                    GbaText(
                        game.name ?: game.key.uppercase(Locale.ROOT),
                        OptionColors.label,
                        OptionColors.labelShadow,
                        small,
                        Modifier.padding(top = m.u * 4),
                        maxLines = 2,
                    )
                    // Date and size share one line; with no date formatter the line starts with
                    // the separator.
                    GbaText(
                        "${dateOf(dates, state.savedAt)} · ${GameInfoDetails.sizeLabel(state.bytes)}",
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        small,
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = m.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weighted spacer takes the free width, pushing both buttons to the
                        // right edge.
                        Spacer(Modifier.weight(1f))
                        OptionButton(tk("DELETE"), small, onClick = onDelete)
                        // CLOSE, not DELETE, is the button given registerFocus.
                        OptionButton(tk("CLOSE"), small, onDismiss, registerFocus = true)
                    }
                }
            }
        }
    }
}

/** The settings file page: its text, the EXPORT and IMPORT buttons, and
 *  the status line under them. */
@Composable
fun SharedSettingsFilePage(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    busy: Boolean,
    status: String?,
    onExport: () -> Unit,
    onImport: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = m.u * 4)) {
                // The text comes from SharedSettingsFileText, so the same wording can be shown
                // elsewhere without this window.
                SharedSettingsFileText(small)
                Row(
                    Modifier.padding(vertical = m.u * 4),
                    horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                    verticalAlignment = Alignment.Top,
                ) {
                    // While `busy`, both buttons are inactive, so an export and an import can't
                    // overlap. EXPORT is the one given registerFocus.
                    OptionButton(tk("EXPORT"), small, onExport, registerFocus = true, active = !busy)
                    OptionButton(tk("IMPORT"), small, onImport, active = !busy)
                }
                // The status line appears only when the caller passes one. Its bottom padding
                // keeps it clear of the window's edge, since the button row's padding sits above
                // it.
                status?.let {
                    GbaText(
                        it,
                        OptionColors.value,
                        OptionColors.valueShadow,
                        small,
                        Modifier.padding(bottom = m.u * 4),
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    }
}

/** Just the settings file text, without its window. */
@Composable
fun SharedSettingsFileText(small: GbaTextMetrics) {
    // The two texts are emitted with no container of their own, so the caller's layout decides how
    // they stack; SharedSettingsFilePage puts them in a Column.
    GbaText(
        tr("Save every setting to one file: keep it to put them all back after a reinstall or on another device."),
        OptionColors.label,
        OptionColors.labelShadow,
        small,
        maxLines = Int.MAX_VALUE,
    )
    // The padding uses small.u, because this function is given only the small metrics.
    GbaText(
        tr("It holds your options, buttons, hotkeys, cheats, game names and folders. Sign-ins and keys stay out: sign in again after an import."),
        OptionColors.muted,
        OptionColors.mutedShadow,
        small,
        Modifier.padding(top = small.u * 2),
        maxLines = Int.MAX_VALUE,
    )
}
