package com.garromex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.BestEffort
import com.garromex.app.companion.data.BlockedGame
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.InfoRows
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionSelector
import com.garromex.app.companion.ui.OptionTitleWindow

/**
 * Description of one game: its title and info sections, plus optional
 * catalog metadata.
 */
class GameInfo(
    val title: String,
    val sections: List<Section>,
    val supportUrl: String? = null,
    /**
     * Best-effort SHA-1; not guaranteed to be the canonical one. Null when
     * it is not available.
     */
    val bestEffortSha1: String? = null,
    /** The pick a device targets; null when absent. */
    val gamePick: GamePick? = null,
    /** Non-null when the game is blocked. */
    val blocked: BlockedGame? = null,
    /** Identifier of the official kit, if any. */
    val officialKit: String? = null,
) {
    /**
     * One installable variant: its SHA-1, its game code and the version
     * currently in use, if known.
     */
    class GamePick(
        val sha1: String,
        val gameCode: String,
        val current: String?,
    )

    /**
     * A titled group of rows. Rows are a List of Pairs rather than a Map, so they keep their order
     * and may repeat a first string.
     */
    class Section(
        val title: String,
        val rows: List<Pair<String, String>>,
    )
}

/**
 * These sentinels share the option list with candidate ids and reach onPick the same way.
 */
const val GAME_AUTO = "AUTO"
const val GAME_NONE = "-"

/**
 * The "Game / Info" screen, built on [OptionOverlay]. Sections are laid out in
 * two columns, or in one column on a narrow window, and scroll vertically
 * either way. The footer carries the context-dependent action buttons and CLOSE.
 *
 * `onForget`: receives [GameInfo.bestEffortSha1] when FORGET MATCH is pressed.
 */
@Composable
fun GameInfoDialog(
    info: GameInfo,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit = {},
    onForget: (String) -> Unit = {},
    onPick: (GameInfo.GamePick, String) -> Unit = { _, _ -> },
    onGetKit: (String) -> Unit = {},
) {
    var pickerOpen by remember { mutableStateOf(false) }
    OptionOverlay(onDismiss, Modifier.widthIn(max = 1100.dp).fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            OptionTitleWindow(tr("INFO"), m, title2 = info.title, onBack = onDismiss)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Sections split into two columns; below 560dp they stay in
                // one scrolling column.
                BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = m.u * 4)) {
                    // The scroll modifier sits on the Row in the wide layout, so both columns
                    // scroll together as one.
                    val scroll = androidx.compose.foundation.rememberScrollState()
                    val scrollable = Modifier.fillMaxSize().verticalScroll(scroll)
                    if (maxWidth < 560.dp) {
                        Column(scrollable) { InfoSections(info.sections, m, small) }
                    } else {
                        // The left column takes the extra section when the count is odd: 5
                        // sections give mid 3, so 3 go left and 2 go right. With no sections, both
                        // columns are empty.
                        val mid = (info.sections.size + 1) / 2
                        Row(
                            scrollable,
                            horizontalArrangement = Arrangement.spacedBy(m.u * 12),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(Modifier.weight(1f)) { InfoSections(info.sections.take(mid), m, small) }
                            Column(Modifier.weight(1f)) { InfoSections(info.sections.drop(mid), m, small) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(m.u * 4))
            // Buttons across the foot: CLOSE stays docked, the
            // context-dependent buttons scroll horizontally beside it.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each action button appears only when its value is non-null.
                    info.officialKit?.let { sha ->
                        OptionButton(tr("GET THE KIT"), m, onClick = { onGetKit(sha) }, registerFocus = true)
                    }
                    info.supportUrl?.let { url ->
                        OptionButton(tr("ASK FOR SUPPORT"), m, onClick = { onOpenUrl(url) })
                    }
                    info.blocked?.action?.let { action ->
                        OptionButton(tr(action.label), m, onClick = { onOpenUrl(action.url) })
                    }
                    info.gamePick?.let {
                        OptionButton(tk("PICK A GAME"), m, onClick = { pickerOpen = true })
                    }
                    info.bestEffortSha1?.let { sha ->
                        OptionButton(tr("FORGET MATCH"), m, onClick = { onForget(sha) })
                    }
                }
                // CLOSE sits outside the scrolling row, so it stays visible however many action
                // buttons there are.
                OptionButton(
                    tr("CLOSE"),
                    m,
                    onClick = onDismiss,
                    modifier = Modifier.widthIn(min = 160.dp),
                    registerFocus = true,
                )
            }
        }
    }
    // The picker shows only while gamePick is non-null and pickerOpen is set. Both picking and
    // cancelling clear the flag.
    info.gamePick?.takeIf { pickerOpen }?.let { pick ->
        // AUTO leads, then the current pick (if any), then the other
        // candidates deduplicated by title; NONE OF THESE comes last.
        val cands = BestEffort.candidatesFor(pick.gameCode).distinctBy { it.title }
        // Resolve the stored pick to an id in the deduplicated list: exact id first, then a kept
        // candidate with the same title (distinctBy may have dropped the stored id), else AUTO. A
        // null pick also yields AUTO.
        val current = pick.current?.let { id ->
            cands.firstOrNull { it.id == id }?.id
                ?: cands.firstOrNull { it.title == BestEffort.candidate(id)?.title }?.id
                ?: GAME_AUTO
        } ?: GAME_AUTO
        // Every id other than AUTO and NONE comes from cands, so the label lookup by id always
        // finds a match.
        val ids = buildList {
            add(GAME_AUTO)
            // Skip AUTO here so it is not listed twice.
            if (current != GAME_AUTO) add(current)
            // Exclude the current pick, which already sits second.
            cands.map { it.id }.filter { it != current }.forEach { add(it) }
            add(GAME_NONE)
        }
        OptionSelector(
            title = tk("WHICH GAME IS THIS?"),
            options = ids,
            selected = current,
            label = { id ->
                when (id) {
                    GAME_AUTO -> tr("AUTO")
                    GAME_NONE -> tr("NONE OF THESE")
                    else -> cands.first { it.id == id }.title
                }
            },
            m = m,
            onPick = { id ->
                pickerOpen = false
                onPick(pick, id)
            },
            onDismiss = { pickerOpen = false },
        )
    }
}

@Composable
private fun InfoSections(sections: List<GameInfo.Section>, m: GbaTextMetrics, small: GbaTextMetrics) {
    // Indexes restart per call, so in the two-column layout each column's first section is compact
    // (no top gap above its title).
    sections.forEachIndexed { i, section ->
        InfoRows(section.title, section.rows, compact = i == 0, m = m, small = small)
    }
}
