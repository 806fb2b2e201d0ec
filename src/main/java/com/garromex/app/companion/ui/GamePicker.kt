/*
 * Compose screens for telling the app which game a ROM is, and for the message windows shown
 * around a best-effort match. GamePickerOverlay puts GamePickerPage in an overlay. The page lists
 * picker.options and sends the player's choice to GamePickActions.pick or none, then closes
 * through onDismiss. BestEffortNotices reads flags on a BestEffortView and shows at most one
 * window: a wrong-game doubt, a share preview, or a plain summary. Its buttons call keep or seen
 * on the same actions object, and the caller's onPick reopens the picker.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.GamePickActions
import com.garromex.app.companion.data.BestEffort
import com.garromex.app.companion.data.BestEffortReport
import com.garromex.app.companion.data.BestEffortSharing
import com.garromex.app.companion.data.BestEffortView
import com.garromex.app.companion.data.GamePickerView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// ── Game picker: the GBA dialog for choosing which game a ROM is, and the
//    notices shown around a best-effort match.

/** Strips the series prefix from a game title. */
fun shortGameTitle(title: String): String =
    title.removePrefix("Pokémon ").removePrefix("Pocket Monsters ")

/**
 * The overlay's onDismiss is also handed to the page, so any choice made on the page closes the
 * overlay. The overlay is capped at 640dp wide and fills the height, and the page fills that
 * height too so its weighted list can stretch.
 */
@Composable
fun GamePickerOverlay(
    picker: GamePickerView,
    actions: GamePickActions,
    onSupport: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    OptionOverlay(onDismiss, Modifier.widthIn(max = 640.dp).fillMaxHeight()) {
        GamePickerPage(picker, actions, onSupport, Modifier.fillMaxHeight(), onDismiss)
    }
}

/**
 * When onDismiss is null, choices only reach actions and nothing closes. The title window also
 * gets a null onBack in that case.
 */
@Composable
fun GamePickerPage(
    picker: GamePickerView,
    actions: GamePickActions,
    onSupport: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // title.u is the spacing unit for every padding and spacer on this page. The option lines and
    // buttons use title, and only the intro text uses body.
    val title = rememberGbaTextMetrics()
    val body = rememberGbaTextMetrics(1f)
    // info is null when picker.current matches no option id, for example when it is null. In that
    // case the intro falls through to the miss messages.
    val info = picker.options.firstOrNull { it.id == picker.current }
    Column(modifier) {
        OptionTitleWindow(tk("WHICH GAME IS THIS?"), title, Modifier.fillMaxWidth(), onBack = onDismiss)
        Spacer(Modifier.height(title.u * 4))
        OptionListWindow(title, Modifier.fillMaxWidth().weight(1f)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                GbaText(
                    when {
                        info != null -> tr(
                            "Read as {0}. If that's not the game you're playing, pick it below.",
                            info.title)
                        picker.miss == BestEffort.Miss.NO_MATCH ->
                            tr("Your party doesn't read clearly as any game PokéDaisy knows. "
                                    + "Pick the one you're playing, or NONE OF THESE.")
                        else -> tr("PokéDaisy doesn't know this build. Pick the game it's a version "
                                + "of - or play on: once you have a POKéMON, it checks by itself.")
                    },
                    OptionColors.label, OptionColors.labelShadow, body,
                    Modifier.padding(horizontal = title.u * 8, vertical = title.u * 4),
                    maxLines = Int.MAX_VALUE,
                )
                // The loop runs in picker.options order. Exactly the option whose id equals
                // picker.current is drawn as selected, and options flagged likely get a LIKELY
                // tag.
                for (candidate in picker.options) {
                    val current = candidate.id == picker.current
                    val label = candidate.title
                    // Tapping the option that is already current skips actions.pick and only
                    // dismisses, so the same game is never picked again.
                    OptionLine(
                        label = label,
                        value = null,
                        selected = current,
                        m = title,
                        secondaryValue = (if (candidate.likely) tk("LIKELY") else null),
                        onClick = {
                            if (!current) actions.pick(candidate.id)
                            onDismiss?.invoke()
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(title.u * 4))
        // NONE OF THESE takes the whole row when onSupport is null. With a support handler,
        // weight(1f) on both buttons splits the row evenly.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(title.u * 4), Alignment.Top) {
            OptionButton(
                tk("NONE OF THESE"), title,
                onClick = {
                    actions.none()
                    onDismiss?.invoke()
                },
                modifier = Modifier.weight(1f))
            if (onSupport != null) {
                OptionButton(
                    tk("ASK FOR SUPPORT"), title,
                    onClick = onSupport,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The when has no else branch, so every BestEffort.Part value needs a label here for the code to
 * compile.
 */
@Composable
private fun partLabel(part: BestEffort.Part): String =
    when (part) {
        BestEffort.Part.DEX -> tr("the POKéDEX")
        BestEffort.Part.GUIDE -> tr("the GUIDE's live pages")
        BestEffort.Part.ITEM_TEXT -> tr("item descriptions")
        BestEffort.Part.MON_ICONS -> tr("POKéMON sprites")
        BestEffort.Part.ITEM_ICONS -> tr("item sprites")
    }

/**
 * guess is checked before full, so a guessed view gets the guess text even if full is also set.
 * For example, off = [DEX, ITEM_ICONS] gives "Off: the POKéDEX, item sprites." The translated
 * labels are joined with ", ".
 */
@Composable
private fun bestEffortSummary(view: BestEffortView): String {
    return if (view.guess) {
        tr("Looks like {0}, from the names in the ROM. Read as that until you have a POKéMON " +
            "to check it by.", view.title)
    } else if (view.full) {
        tr("Read as {0}: everything matched, so it works like a supported game.", view.title)
    } else {
        val off = view.off.map { partLabel(it) }
        tr("Read as {0}: its party and names checked out against this ROM. Off: {1}. "
                + "The library tags it PARTIALLY SUPPORTED.",
            view.title, off.joinToString(", "))
    }
}

/**
 * The message-box windows around a best-effort game, in priority order:
 *  - **Wrong-game doubt** ([BestEffortView.doubt]): the party does not read
 *    as the read game - KEEP or PICK AGAIN.
 *  - **Fresh match**: the share preview when there is a report and sharing
 *    is available, otherwise the summary behind WRONG GAME? / OK.
 */
@Composable
fun BestEffortNotices(
    be: BestEffortView,
    actions: GamePickActions,
    sharing: BestEffortSharing?,
    onPick: () -> Unit,
) {
    val title = rememberGbaTextMetrics()
    val report = be.report
    // The branches are tried in order, so a doubt hides any fresh notice. When neither doubt nor
    // fresh is set, nothing is drawn.
    when {
        // If suggest is non-null, the text names that game as the one the party reads as.
        // Otherwise a generic warning is shown. Dismissing the window counts as KEEP.
        be.doubt -> NoticeWindow(
            title = tk("WRONG GAME?"),
            body = be.suggest
                ?.let { tr("Your party doesn't read as {0} - it does as {1}. " +
                    "Pick the game you're playing.", be.title, it) }
                ?: tr("Your party doesn't read as {0}: names and sprites may be wrong. " +
                    "Pick the game you're playing, or keep it.", be.title),
            onDismiss = actions.keep,
            metrics = title,
            first = tk("KEEP") to actions.keep,
            second = tk("PICK AGAIN") to onPick,
        )
        // The share preview appears only when a report exists and sharing is available. SHARE
        // sends the report before marking the match seen. WRONG GAME? marks it seen and then opens
        // the picker.
        be.fresh && report != null && sharing != null -> BestEffortShareNotice(
            view = be,
            report = report,
            appVersion = sharing.appVersion,
            onWrongGame = {
                actions.seen()
                onPick()
            },
            onNoThanks = actions.seen,
            onShare = {
                sharing.send(report)
                actions.seen()
            },
        )
        // This is the fresh notice without sharing. Dismissing it, OK, and WRONG GAME? all call
        // seen, so the notice is not shown again once answered.
        be.fresh -> NoticeWindow(
            title = tk("BEST EFFORT"),
            body = bestEffortSummary(be),
            onDismiss = actions.seen,
            metrics = title,
            first = tk("WRONG GAME?") to {
                actions.seen()
                onPick()
            },
            second = tk("OK") to actions.seen,
        )
    }
}

/** A two-option GBA window: a name-box, its message, two buttons. */
@Composable
private fun NoticeWindow(
    title: String,
    body: String,
    metrics: GbaTextMetrics,
    onDismiss: () -> Unit,
    first: Pair<String, () -> Unit>,
    second: Pair<String, () -> Unit>,
) {
    // Taps outside the window go to onDismiss rather than to either button. The window is capped
    // at 520dp wide.
    OptionOverlay(onDismiss, Modifier.widthIn(max = 520.dp)) {
        Column {
            OptionTitleWindow(title, metrics)
            Spacer(Modifier.height(metrics.u * 4))
            OptionListWindow(metrics, Modifier.fillMaxWidth()) {
                Column {
                    GbaText(body, OptionColors.label, OptionColors.labelShadow, metrics,
                        Modifier.padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                        maxLines = Int.MAX_VALUE)
                    // Both buttons get equal weight and a fixed height of 1.4 row heights, so two
                    // labels of different lengths still line up.
                    Row(Modifier.fillMaxWidth().padding(horizontal = metrics.u * 4,
                        vertical = metrics.u * 4),
                        Arrangement.spacedBy(metrics.u * 4), Alignment.Top) {
                        // Callers put the confirming choice second.
                        OptionButton(first.first, metrics, onClick = first.second,
                            modifier = Modifier.weight(1f).height(metrics.rowHeight * 1.4f))
                        OptionButton(second.first, metrics, onClick = second.second,
                            modifier = Modifier.weight(1f).height(metrics.rowHeight * 1.4f))
                    }
                }
            }
        }
    }
}

/**
 * The preview of a best-effort match share: the summary, the fields that
 * would be sent, and the explanation.
 * Nothing is sent until SHARE is pressed.
 */
@Composable
private fun BestEffortShareNotice(
    view: BestEffortView,
    report: BestEffortReport,
    appVersion: String,
    onShare: () -> Unit,
    onNoThanks: () -> Unit,
    onWrongGame: () -> Unit,
) {
    // The overlay's dismiss is onNoThanks, so closing the window any other way counts as declining
    // to share.
    val title = rememberGbaTextMetrics()
    val body = rememberGbaTextMetrics(1f)
    OptionOverlay(onNoThanks, Modifier.widthIn(max = 640.dp).fillMaxHeight()) {
        Column(Modifier.fillMaxHeight()) {
            OptionTitleWindow(tr("BEST EFFORT"), title)
            Spacer(Modifier.height(title.u * 4))
            OptionListWindow(title, Modifier.fillMaxWidth().weight(1f)) {
                // The summary, the explanation and the field list all scroll inside the weighted
                // window. The NO THANKS and SHARE row below stays visible however many fields the
                // report has.
                Column(Modifier.verticalScroll(rememberScrollState())
                    .padding(horizontal = title.u * 8, vertical = title.u * 4)) {
                    GbaText(bestEffortSummary(view), OptionColors.label, OptionColors.labelShadow,
                        body, maxLines = Int.MAX_VALUE)
                    // This button is measured with body, unlike the title-sized buttons at the
                    // bottom, so it matches the text around it.
                    OptionButton(tk("WRONG GAME?"), body, onClick = onWrongGame,
                        modifier = Modifier.padding(vertical = title.u * 4))
                    Spacer(Modifier.height(title.u * 2))
                    GbaText(tr("SHARE THIS MATCH?"), OptionColors.value, OptionColors.valueShadow, title)
                    GbaText(tr("It helps other players and lets a future release support this ROM "
                            + "properly. Sent once to PokéDaisy's database (Google Firebase): "
                            + "exactly the lines below - no file name, account or device details."),
                        OptionColors.label, OptionColors.labelShadow, body,
                        Modifier.padding(top = title.u * 2, bottom = title.u * 3),
                        maxLines = Int.MAX_VALUE)
                    // Each key from shareFields is translated through tr, but each value is shown
                    // exactly as the report gives it. Keys get 35% of the row width and values get
                    // 65%, with values limited to two lines.
                    for ((key, value) in report.shareFields(appVersion)) {
                        Row(Modifier.fillMaxWidth().padding(vertical = title.u),
                            Arrangement.Start, Alignment.Top) {
                            GbaText(tr(key), OptionColors.muted, OptionColors.mutedShadow, body,
                                Modifier.weight(0.35f))
                            GbaText(value, OptionColors.label, OptionColors.labelShadow, body,
                                Modifier.weight(0.65f), maxLines = 2)
                        }
                    }
                }
            }
            Spacer(Modifier.height(title.u * 4))
            // NO THANKS beside the SHARE button.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(title.u * 4), Alignment.Top) {
                // These buttons sit outside the scroll area and use the same 1.4 row-height sizing
                // as NoticeWindow.
                OptionButton(tk("NO THANKS"), title, onClick = onNoThanks,
                    modifier = Modifier.weight(1f).height(title.rowHeight * 1.4f))
                OptionButton(tk("SHARE"), title, onClick = onShare,
                    modifier = Modifier.weight(1f).height(title.rowHeight * 1.4f))
            }
        }
    }
}
