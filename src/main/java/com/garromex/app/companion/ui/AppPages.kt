/*
 * Draws the app's first-run setup pages, the searchable settings home, the page top bar and the
 * about footer with Jetpack Compose, in the pixel-text style of GbaText and the Option widgets.
 * SetupFrame frames every setup step with a title window, a scrolling body and a BACK / NEXT row,
 * and the step pages (library, look, saves, buttons) are composed into its content slot. The pages
 * read everything from the models and maps they are given and report each choice only through
 * callbacks, so the caller owns all state and recomposes them with new values. setupPath and
 * footerVersion are plain string helpers shared by these screens.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.garromex.app.GbaControls
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.i18n.tr

// First-run setup pages, the settings home, the page title bar and the about footer.

val PAGE_GAP = 16.dp

/**
 * Frames one setup step. page is zero-based: page 0 of 4 shows "1 / 4" in the title. showBack
 * controls both the title-window back arrow and the BACK button, so the two always appear
 * together. While busy is true both buttons are disabled, but the title-window back arrow is not.
 */
@Composable
fun SetupFrame(
    page: Int,
    pageCount: Int,
    showBack: Boolean,
    busy: Boolean,
    last: Boolean,
    skippable: Boolean,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    onNext: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(
            Modifier.fillMaxSize().padding(PAGE_GAP),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title window with the page count; back only where the page allows it.
            OptionTitleWindow(
                tr("WELCOME TO POKéDAISY"),
                m,
                title2 = "${page + 1} / $pageCount",
                onBack = if (showBack) onBack else null,
            )

            // The same gap sits above and below the body window, so the title and the button row
            // are spaced evenly from it.
            Spacer(Modifier.height(m.u * 4))

            // Because of the weight, the body window takes all the height left over after the
            // title and the button row. Long content then scrolls inside it instead of pushing the
            // buttons off screen.
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = m.u * 4),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) { content() }
            }

            Spacer(Modifier.height(m.u * 4))

            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without BACK, the weighted spacer below still pushes the next button to the
                // right edge.
                if (showBack) {
                    OptionButton(
                        tr("BACK"),
                        m,
                        onBack,
                        Modifier.widthIn(min = 160.dp),
                        active = !busy,
                    )
                }
                Spacer(Modifier.weight(1f))
                // SKIP is checked before last, so a skippable final page still reads SKIP rather
                // than DONE, and it is drawn as a non-primary button.
                OptionButton(
                    tr(
                        if (skippable) "SKIP" else if (last) "DONE" else "NEXT|continue"
                    ),
                    m,
                    onNext,
                    Modifier.widthIn(min = 160.dp),
                    value = !skippable,
                    active = !busy,
                )
            }
        }
    }
}

/**
 * Section heading in the label colors, with the padding split evenly above and below.
 */
@Composable
private fun Heading(text: String, metrics: GbaTextMetrics) {
    GbaText(
        text,
        color = OptionColors.label,
        shadow = OptionColors.labelShadow,
        metrics = metrics,
        modifier = Modifier.padding(top = metrics.u * 2, bottom = metrics.u * 2),
    )
}

/**
 * Body paragraph with no line limit, so long translated text wraps in full. muted switches both
 * the text color and its shadow.
 */
@Composable
private fun Para(text: String, metrics: GbaTextMetrics, muted: Boolean = false) {
    GbaText(
        text,
        color = if (muted) OptionColors.muted else OptionColors.label,
        shadow = if (muted) OptionColors.mutedShadow else OptionColors.labelShadow,
        metrics = metrics,
        modifier = Modifier.padding(bottom = metrics.u * 4),
        maxLines = Int.MAX_VALUE,
    )
}

// ---------------------------------------------------------------- game library

// The library step. With linked folders it lists them (with REMOVE buttons
// when [onRemove] is given) and what the scan found; otherwise it offers a
// single ADD GAMES button through [onChoose].
@Composable
fun SetupRomsPage(
    s: SetupRomsModel,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onChoose: () -> Unit,
    onRemove: ((String) -> Unit)? = null,
) {
    // linked picks between two flows: folders that are scanned in place, or single games picked
    // from Files.
    Heading(tr(if (s.linked) "YOUR ROMS FOLDERS" else "ADD GAMES"), m)
    Para(
        text = if (s.linked) {
            tr(
                "Pick the folders you keep your games in. PokéDaisy adds every game from them " +
                    "that the second screen supports, plays them right where they are (nothing " +
                    "is copied), and looks for new ones each time you open the app."
            )
        } else {
            tr(
                "Add your own GBA, DS or Game Boy ROMs from Files. " +
                    "Copies are kept in GarroMex's folder."
            )
        },
        metrics = small,
    )
    // The tip about adding several folders only applies when folders are linked.
    if (s.linked) {
        Para(
            tr(
                "You can add several. Picking just the folders with your games (gba, gbc, " +
                    "nds) is quicker to look through than one big folder of everything."
            ),
            metrics = small,
            muted = true,
        )
    }
    // Without All files access the chosen folders cannot be opened.
    if (!s.hasAccess) {
        Para(
            tr(
                "Android asks you to allow All files access first, so PokéDaisy " +
                    "can open games and saves outside its own folder. Turn it on " +
                    "and come back here."
            ),
            metrics = small,
            muted = true,
        )
    }
    // One row per linked folder. The path is shortened by setupPath and wraps to at most two
    // lines, and the weight keeps the REMOVE button at the row's end.
    for (folder in s.romsFolders) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = m.u * 3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GbaText(
                setupPath(folder), OptionColors.label, OptionColors.labelShadow,
                small, Modifier.weight(1f), maxLines = 2,
            )
            // REMOVE is disabled during a scan, so the folder list cannot change while it is being
            // read.
            if (onRemove != null) {
                Spacer(Modifier.width(m.u * 4))
                OptionButton(
                    tr("REMOVE"), small, { onRemove(folder) },
                    active = !s.scanning,
                )
            }
        }
    }
    // Label choice: not linked gives ADD GAMES, linked with no folders gives CHOOSE FOLDER, and
    // linked with folders gives ADD FOLDER. The button is primary only while the list is empty,
    // and it is disabled during a scan.
    OptionButton(
        when {
            !s.linked -> tr("ADD GAMES")
            s.romsFolders.isEmpty() -> tr("CHOOSE FOLDER")
            else -> tr("ADD FOLDER")
        },
        m,
        onChoose,
        value = s.romsFolders.isEmpty(),
        active = !s.scanning,
    )
    Spacer(Modifier.height(m.u * 4))

    // The scan summary and its spacing only appear once at least one folder exists.
    if (s.romsFolders.isNotEmpty()) {
        RomsFound(s, m, small)
        Spacer(Modifier.height(m.u * 4))
    }
    Para(
        if (s.linked) {
            tr(
                "This is optional: skip it and add games one at a time with + in the " +
                    "library. You can add folders later with + or in SETTINGS > FOLDERS."
            )
        } else {
            tr("You can add more games later with + in the library.")
        },
        metrics = small,
        muted = true,
    )
}

// ---------------------------------------------------------------- garromex look

// Optional look step: points to the CUSTOMIZE pickers.
@Composable
fun SetupLookPage(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onCustomize: () -> Unit,
) {
    // Informational step: the only action is CUSTOMIZE, which hands off through onCustomize.
    Heading(tr("MAKE IT YOURS (OPTIONAL)"), m)
    Para(
        tr(
            "Pick how PokéDaisy looks: the view, the colors, the letters, " +
                "the tab bar and more, each with a preview."
        ),
        metrics = small,
    )
    Para(
        tr("Skip this if you like: CUSTOMIZE is in SETTINGS > LOOK any time."),
        metrics = small,
        muted = true,
    )
    // The Row keeps the button at its natural width instead of stretching with the column.
    Row(horizontalArrangement = Arrangement.Start) {
        OptionButton(tr("CUSTOMIZE"), m, onCustomize, value = true)
    }
}

/**
 * Shows scan progress or scan results. The branches are checked in order: an active scan always
 * shows progress, even if an older result exists. A null result draws nothing. An empty result in
 * linked mode gets its own hint.
 */
@Composable
private fun RomsFound(model: SetupRomsModel, metrics: GbaTextMetrics, small: GbaTextMetrics) {
    val found = model.found
    if (model.scanning) {
        GbaText(
            tr("LOOKING FOR GAMES… {0} / {1}", model.checked, model.toCheck),
            OptionColors.label, OptionColors.labelShadow, metrics,
        )
        Spacer(Modifier.height(metrics.u * 3))
        // The guard avoids dividing by zero before the total is known. Checking 30 of 120 gives
        // 0.25.
        SetupProgressBar(
            if (model.toCheck > 0) model.checked.toFloat() / model.toCheck else 0f,
            metrics,
        )
    } else if (found == null) {
        // No scan result yet, so nothing is drawn, not even a heading.
        return
    } else if (found.isEmpty() && model.linked) {
        Para(
            tr(
                "No supported games in there. Add another folder, " +
                    "or skip and add games with + later."
            ),
            metrics = small,
        )
    } else {
        // An empty result outside linked mode reaches this branch and shows the count of zero.
        GbaText(
            if (found.size == 1) tr("FOUND 1 GAME") else tr("FOUND {0} GAMES", found.size),
            OptionColors.value, OptionColors.valueShadow, metrics,
        )
        Spacer(Modifier.height(metrics.u * 2))
        // Found titles, two per row.
        for (row in found.chunked(2)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = small.u),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 8),
            ) {
                for (title in row) {
                    GbaText(
                        title, OptionColors.label, OptionColors.labelShadow, small,
                        Modifier.weight(1f),
                    )
                }
                // An odd last row gets an empty weighted slot, so its single title keeps half the
                // width and lines up with the column above.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// ---------------------------------------------------------------- game saves

// The saves step: keep saves in the app's folder, use a detected folder,
// or choose another one when [onChooseFolder] is given.
@Composable
fun SetupSavesPage(
    s: SetupSavesModel,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onChooseFolder: (() -> Unit)?,
    onUse: (String?) -> Unit,
) {
    // onChooseFolder being null selects the in-app-only flow: different explanation text, and no
    // choose line or later hint.
    Heading(tr("GAME SAVES"), m)
    Para(
        if (onChooseFolder != null) {
            tr(
                "Where should your saves go? If you already play these games " +
                    "in another emulator, pick its save folder (RetroArch's, for " +
                    "one) and carry on with the same saves: a game finds its save " +
                    "by the ROM's file name (.sav or .srm)."
            )
        } else {
            tr(
                "Your saves stay in GarroMex's folder. Use Files to copy them " +
                    "to or from another emulator."
            )
        },
        metrics = small,
    )
    // The detected paths are collected so a saves folder that was picked by hand can be told apart
    // from them below.
    val sharedPaths = s.suggestions.map { it.path }
    // The default line counts as selected exactly when savesDir is null, and tapping it reports
    // null.
    OptionLine(
        tr("KEEP THEM IN POKéDAISY"), tr("DEFAULT"), s.savesDir == null, m,
        labelWidth = 0.75f,
        onClick = { onUse(null) },
    )
    for (sug in s.suggestions) {
        // A detected folder counts as selected when its path equals savesDir, and it shows its
        // save count with a singular form for 1.
        OptionLine(
            setupPath(sug.path),
            if (sug.saves == 1) tr("1 SAVE") else tr("{0} SAVES", sug.saves),
            s.savesDir == sug.path, m,
            labelWidth = 0.75f,
            onClick = { onUse(sug.path) },
        )
    }
    // A folder in use that is not among the detected ones stays visible.
    val manualFolder = s.savesDir?.takeIf { it !in sharedPaths }
    // For example, savesDir "/storage/emulated/0/Saves" with no matching suggestion adds a
    // selected line reading "Saves" with no value. Tapping it does nothing.
    if (manualFolder != null) {
        OptionLine(
            setupPath(manualFolder), null, true, m,
            labelWidth = 0.75f,
            onClick = {},
        )
    }
    if (onChooseFolder != null) {
        OptionLine(
            tr("CHOOSE ANOTHER FOLDER…"), null, false, m,
            onClick = onChooseFolder,
        )
    }
    Spacer(Modifier.height(m.u * 4))
    // The access note is shown whenever access is missing, even when choosing a folder is not
    // offered.
    if (!s.hasAccess) {
        Para(
            tr(
                "Choosing a folder asks for All files access first, " +
                    "as games and saves are opened by path."
            ),
            metrics = small, muted = true,
        )
    }
    if (onChooseFolder != null) {
        Para(
            tr("You can change this later in SETTINGS > FOLDERS."),
            metrics = small, muted = true,
        )
    }
}

// ---------------------------------------------------------------- game buttons

// The button bindings step: each GBA button and the device button that
// presses it. Tap a row, press the key you want.
@Composable
fun SetupButtonsPage(
    buttons: Map<GbaControls.Btn, List<String>>,
    capture: KeyCapture,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    request: (GbaControls.Btn) -> KeyCapture.Request,
    // Only groups overlapping this one are shown; null shows them all.
    group: GbaControls.Group? = null,
    showCompanion: Boolean = true,
) {
    // Lists bindings group by group. buttons maps each GBA button to the device key names bound to
    // it, and a missing entry passes null to the row.
    Heading(tr("GAME BUTTONS"), m)
    Para(
        tr(
            "Which button on your device presses each GBA button " +
                "- key bindings, or remapping, in other emulators. Check A and B " +
                "first: some devices print them the other way round."
        ),
        metrics = small,
    )
    Para(
        tr("To change one, tap it and press the button you want for it. The D-pad and analog stick are fixed."),
        metrics = small, muted = true,
    )
    // Group order follows the enum declaration. With a group given, only the groups that overlap
    // it are listed.
    for (grp in GbaControls.Group.entries.filter { group == null || it.overlaps(group) }) {
        GroupTitleLine(grp.title, m, grp == GbaControls.Group.ALL)
        // D-pad buttons are left out, matching the note that they are fixed. TO_COMPANION is left
        // out unless showCompanion is set.
        val gbaButtons = GbaControls.Btn.entries
            .filter {
                it.group == grp && !it.dpad &&
                    (it != GbaControls.Btn.TO_COMPANION || showCompanion)
            }
        // Every row except the last in its group draws a divider. The request lambda builds the
        // capture request for that button only when the row calls it.
        for ((bi, b) in gbaButtons.withIndex()) {
            KeyBindRow(
                b.title, buttons[b], capture, m, small,
                enabled = true,
                divider = bi < gbaButtons.lastIndex,
                extraSubLines = b.subtitle,
                request = { request(b) },
            )
        }
    }
    Spacer(Modifier.height(m.u * 4))
    Para(
        tr("You can change this later in SETTINGS > GAME BUTTONS."),
        metrics = small, muted = true,
    )
}

// Progress bar: the title window's layered frame, filled in the value color.
@Composable
fun SetupProgressBar(fraction: Float, m: GbaTextMetrics) {
    // The frame is drawn with a thickness of 3 * px and the fill is inset by the same amount on
    // each side. With px at 3 and a 300 px bar, half progress fills (300 - 18) * 0.5 = 141 px.
    val u = m.u
    Box(
        Modifier.fillMaxWidth().height(u * 10).drawBehind {
            val px = u.toPx()
            drawLayeredBox(OptionColors.titleLayers.inPx(px), OptionColors.titleFill, 3 * px)
            // fraction is clamped to 0..1, so out-of-range values never overdraw the frame. At
            // zero, the check below skips the fill entirely.
            val width = (size.width - 6 * px) * fraction.coerceIn(0f, 1f)
            if (width > 0) {
                drawPixelRoundRect(OptionColors.value, Offset(3 * px, 3 * px),
                    Size(width, size.height - 6 * px), px, px)
            }
        }
    )
}

// Shortens a storage path for display: shared internal storage drops its
// prefix, any other volume is shown as SD CARD.
fun setupPath(path: String): String = when {
    // The internal-storage case must come first. Otherwise "/storage/emulated/0/Roms" would match
    // the general branch and become "SD CARD/0/Roms" instead of "Roms".
    path.startsWith("/storage/emulated/0/") ->
        path.removePrefix("/storage/emulated/0/")
    // The first segment after /storage/ names the volume and is dropped: "/storage/1234-ABCD/Roms"
    // becomes "SD CARD/Roms".
    path.startsWith("/storage/") ->
        tr("SD CARD") + "/" + path.removePrefix("/storage/").substringAfter('/')
    else -> path
}

// ---------------------------------------------------------------- searchable settings

// The settings home: a search field over the rows. A blank query shows the
// full grouped list, otherwise the rows matching the query.
@Composable
internal fun AppSettingsHome(
    rows: List<SettingRow>,
    m: GbaTextMetrics,
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    focus: FocusRequester = remember { FocusRequester() },
    listState: LazyListState? = null,
    // Drawn below the rows window, inside the same column.
    extra: @Composable () -> Unit = {},
) {
    // Filtering is redone on every composition from the full rows and the current query.
    val visible = filterRows(rows, query)
    val keyboard = LocalSoftwareKeyboardController.current
    // The search field, the rows window and extra are stacked in one column, and the rows window
    // takes the leftover height.
    Column(modifier.fillMaxSize()) {
        OptionTextField(
            query, onQuery, m,
            // Back or B hides the keyboard and moves focus to the rows.
            Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                if (e.key == Key.Back || e.key == Key.ButtonB) {
                    // The action runs only on key down. The event is consumed on both down and up,
                    // so Back or B never reaches the text field or the system back handling while
                    // the field has focus.
                    if (e.type == KeyEventType.KeyDown) {
                        keyboard?.hide()
                        // runCatching keeps the key handler from failing when the focus requester
                        // is not attached to any node yet.
                        runCatching { focus.requestFocus() }
                    }
                    true
                } else {
                    false
                }
            },
            tr("SEARCH SETTINGS (e.g. KEY BINDINGS)"),
        )
        Spacer(Modifier.height(m.u * 4))
        RailedWindow(m, Modifier.fillMaxWidth().weight(1f), visible.isNotEmpty()) {
            // The message repeats the trimmed query.
            if (visible.isEmpty()) {
                GbaText(
                    tr("NOTHING MATCHES \"{0}\"", query.trim()),
                    OptionColors.muted, OptionColors.mutedShadow, m,
                    Modifier.padding(horizontal = m.u * 8, vertical = m.u * 4),
                )
            } else if (query.isBlank()) {
                // The blank-query list gets the full rows together with the hoisted scroll and
                // list states, so its scroll position survives a search and returns afterwards.
                // Remembering the click lambda per rows list gives GroupedRows the same lambda
                // across recompositions.
                val idleOnClick = remember(rows) { { i: Int -> rows[i].onClick() } }
                GroupedRows(
                    rows, m, -1, idleOnClick, scroll, focus = focus,
                    header = true, listState = listState,
                )
            } else {
                // Search results get no hoisted scroll state, so each result list starts from its
                // own state.
                val onClick = remember(visible) { { i: Int -> visible[i].onClick() } }
                GroupedRows(visible, m, -1, onClick, focus = focus)
            }
        }
        extra()
    }
}

// The rows a settings search shows: those whose label, value, subtitle or keywords hold every
// word of [query]; group headers drop out. A blank query keeps every row.
internal fun filterRows(rows: List<SettingRow>, query: String): List<SettingRow> {
    val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return rows
    return rows.filter { r ->
        !r.header && words.all { w -> listOfNotNull(r.label, r.value, r.subtitle, r.keywords).any { it.lowercase().contains(w) } }
    }
}

// The settings rows' window: it fills the height it is given while it holds rows ([rail]), and
// wraps a lone message otherwise.
@Composable
private fun RailedWindow(m: GbaTextMetrics, modifier: Modifier, rail: Boolean, content: @Composable () -> Unit) {
    OptionListWindow(m, if (rail) modifier else modifier.wrapContentHeight(Alignment.Top), content = content)
}

// ---------------------------------------------------------------- page top bar

// The top bar of a page: the library header or a title window. [home] shows
// the app name with a help button instead of the page title.
@Composable
fun AppPageTitle(
    title: String,
    m: GbaTextMetrics,
    onBack: (() -> Unit)? = null,
    library: Boolean = false,
    onHelp: () -> Unit = {},
    home: Boolean = false,
) {
    // Three layouts: the library header when library is set, the app-name title window with help
    // when home is set, and otherwise a plain title window with an optional back arrow.
    KeepCaps {
        if (library) {
            if (home) {
                // In library home mode, onBack is ignored and the only action is the help icon.
                LibraryHeaderBar("POKéDAISY", m) {
                    LibraryHeaderIcon(LibraryIcons.helpOutline, tr("Help"), m, onClick = onHelp)
                }
            } else {
                LibraryHeaderBar(title, m, onBack = onBack)
            }
            Spacer(Modifier.height(m.u * 8))
        } else if (home) {
            // The larger gap below the home layouts (8 units versus 4) separates the app header
            // from the content.
            OptionTitleWindow(
                "POKéDAISY", m,
                content = { AppLogo(Modifier.size(m.lineHeight)) },
            ) {
                Spacer(Modifier.width(m.u * 4))
                OptionButton(
                    null, m, onHelp,
                    icon = LibraryIcons.helpOutline,
                    contentDescription = tr("Help"),
                )
            }
            Spacer(Modifier.height(m.u * 8))
        } else {
            OptionTitleWindow(title, m, onBack = onBack)
            Spacer(Modifier.height(m.u * 4))
        }
    }
}

// ---------------------------------------------------------------- about

// Short version tag: "-beta." becomes "b" and "-rc." becomes "rc".
fun footerVersion(version: String): String {
    // "1.4.0-beta.2" becomes "v1.4.0b2", "2.0-rc.1" becomes "v2.0rc1", and "1.0" becomes "v1.0".
    return "v" + version.replace("-beta.", "b").replace("-rc.", "rc")
}

/**
 * The footer drawn as a full-width bar. Its background, shadow and rim are painted in drawBehind,
 * behind the padded row of text and links.
 */
@Composable
fun AppAboutBar(version: String, m: GbaTextMetrics, onOpenUrl: (String) -> Unit) {
    val linkMetrics = rememberGbaTextMetrics(1f)
    val u = m.u
    Row(
        Modifier.fillMaxWidth().clearsBackgroundTasks().drawBehind {
            val px = u.toPx()
            // Soft shadow above the bar in the modern view.
            if (modernView) {
                // Four strips each start at the bar's top edge and reach upward i * 0.8 px. With
                // px at 3 they are 2.4, 4.8, 7.2 and 9.6 px tall, so the overlaps darken toward
                // the edge.
                for (i in 1 until 5) {
                    drawRect(
                        Color(0x101B2A55),
                        Offset(0f, -i * px * 0.8f),
                        Size(size.width, i * px * 0.8f),
                    )
                }
            }
            // The fill is blended from the title fill toward the header fill: 18 percent in the
            // dark theme, 12 percent otherwise.
            drawRect(lerp(OptionColors.titleFill, OptionColors.headerFill, if (OptionColors.dark) 0.18f else 0.12f))
            // Top rim line.
            val rim = (if (modernView) 1.dp else u).toPx()
            drawRect(
                if (modernView) OptionColors.divider else OptionColors.headerLayers.first().first,
                size = Size(size.width, rim),
            )
        }.padding(horizontal = 16.dp + u * 4, vertical = u * 8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The version text takes the remaining width, which pushes the links to the end of the
        // row.
        GbaText(
            "${footerVersion(version)}  ·  @app-dev",
            OptionColors.label, OptionColors.labelShadow, linkMetrics,
            Modifier.weight(1f),
        )
        // Each link only reports its address through onOpenUrl. Opening it is left to the caller.
        FooterLink(tr("Coffee"), m, linkMetrics, modifier = Modifier.padding(start = u * 6), icon = {}) {
            onOpenUrl("https://buymeacoffee.com/app-dev")
        }
        GbaText("  ·  ", OptionColors.label, OptionColors.labelShadow, linkMetrics)
        FooterLink("Discord", m, linkMetrics, icon = {}) {
            onOpenUrl("https://discord.gg/INVITE_CODE")
        }
        GbaText("  ·  ", OptionColors.label, OptionColors.labelShadow, linkMetrics)
        FooterLink("project-home.example", m, linkMetrics, icon = {}) {
            onOpenUrl("https://project-home.example")
        }
    }
}

// The same version line and links inside a list window.
@Composable
fun AppAboutFooter(version: String, m: GbaTextMetrics, onOpenUrl: (String) -> Unit) {
    val metrics = rememberGbaTextMetrics(1f)
    OptionListWindow(m, Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = m.u * 8, vertical = m.u * 3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GbaText(
                "${footerVersion(version)}  ·  @app-dev",
                OptionColors.label, OptionColors.labelShadow, metrics,
                Modifier.weight(1f),
            )
            FooterLink(tr("Coffee"), m, metrics, modifier = Modifier.padding(start = m.u * 6), icon = {}) {
                onOpenUrl("https://buymeacoffee.com/app-dev")
            }
            GbaText("  ·  ", OptionColors.label, OptionColors.labelShadow, metrics)
            FooterLink("Discord", m, metrics, icon = {}) {
                onOpenUrl("https://discord.gg/INVITE_CODE")
            }
            GbaText("  ·  ", OptionColors.label, OptionColors.labelShadow, metrics)
            FooterLink("project-home.example", m, metrics, icon = {}) {
                onOpenUrl("https://project-home.example")
            }
        }
    }
}

// One footer link: icon and label in the value color, clickable as a whole.
@Composable
private fun FooterLink(label: String, metrics: GbaTextMetrics, iconMetrics: GbaTextMetrics, modifier: Modifier = Modifier, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // The whole row is one click target, so the icon, the gap and the label all trigger onClick.
    Row(
        modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box keeps its line-height size even when icon draws nothing, so label spacing
        // stays the same.
        Box(Modifier.size(iconMetrics.lineHeight)) { icon() }
        Spacer(Modifier.width(metrics.u * 3))
        GbaText(label, OptionColors.value, OptionColors.valueShadow, iconMetrics)
    }
}
