/*
 * Builds the Nuzlocke tracker screen from the live state in Nuzlocke.run and turns that state into
 * one flat list of group titles and setting rows, which GroupedRows shows. Clicking an encounter
 * sets pickingFor, which opens an outcome picker. Clicking a living or fainted POKéMON, or NEW
 * RUN, sets confirming, and its YES action calls the matching Nuzlocke mutator. When the feature
 * is off, a separate explanation window with a TURN ON button is shown instead. A small "out of
 * the run" badge and two label helpers sit alongside.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.data.NuzlockeEncounter
import com.garromex.app.companion.data.NuzlockeMon
import com.garromex.app.companion.data.NuzlockeOutcome
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/// The NUZLOCKE screen: the current area's encounter, the living team, every encounter so
/// far, the graveyard, and the run's rules, as one grouped menu.
@Composable
fun NuzlockeScreen(areaIndex: Int, areaName: String, modifier: Modifier = Modifier) {
    // Feature present but off: a calm opt-in pointer (turn it on in SETTINGS).
    if (!Nuzlocke.on) { NuzlockeOff(modifier); return }
    // These metrics size every row, sprite and window here, and the sprite lambda below is rebuilt
    // only when they change.
    val m = rememberGbaTextMetrics()
    val run   = Nuzlocke.run
    // Opens on the HERE row (row 0 is its group title).
    var selected by rememberSaveable { mutableStateOf(1) }
    // Unlike selected, this and confirming use plain remember, so an open picker or dialog is
    // dropped if the activity is recreated.
    var pickingFor by remember { mutableStateOf<NuzlockeEncounter?>(null) }
    // The pending confirmation. Triple: title, lead, what YES does.
    var confirming by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }

    // The sprite at text size, in a box drawn from the top-start corner.
    val sprite = remember(m) { { species: Int ->
        @Composable {
            // requiredSize forces the icon to exactly 1.6 line heights whatever constraints the
            // row passes in, so sprites line up with the text.
            Box(Modifier, Alignment.TopStart) {
                SpeciesIcon(spriteAsset("pokemon", species), m.lineHeight * 1.6f,
                    Modifier.requiredSize(m.lineHeight * 1.6f))
            }
        }
    } }
    // A row's position in this list is its selection index, and group titles take up indices too,
    // so reordering or adding rows changes which row the saved selected value points at.
    val rows = buildList {
        add(groupTitle(tk("HERE")))
        // A null result means nothing is recorded for this area yet; the FREE row then has a no-op
        // click, so it cannot open the picker.
        val here = run.encounterAt(areaIndex)
        add(if (here != null) SettingRow(areaName, value = here.outcomeLabel(),
            labelIcon = sprite(here.species), subtitle = speciesName(here.species),
            onClick = { pickingFor = here })
        // The explanation goes under the row.
        else SettingRow(areaName.ifEmpty { "?" }, value = tk("FREE"),
            subtitle = tk("Your first wild POKéMON here is this area's catch"), onClick = {}))
        add(groupTitle(tk("TEAM")))
        // The disabled placeholder keeps the TEAM group from showing a bare title.
        if (run.alive.isEmpty()) add(SettingRow(tk("Nobody yet"), value = null, enabled = false, onClick = {}))
        // Tapping a living POKéMON only asks for confirmation; the kill happens in the Triple's
        // action, which records the current areaName as where it fell.
        run.alive.forEach { mon -> add(SettingRow(mon.name, value = tr("Lv{0}", mon.level),
            labelIcon = sprite(mon.species), subtitle = joinedLine(mon),
            onClick = { confirming = Triple(tr("{0} FAINTED?", mon.name),
                tr("Marks {0} as out of the run, as if it had fainted.", mon.name)) {
                Nuzlocke.setDead(mon.personality, dead = true, where = areaName) } })) }
        add(groupTitle(tk("ENCOUNTERS")))
        if (run.encounters.isEmpty()) add(SettingRow(tk("None yet"), value = null, enabled = false, onClick = {}))
        // asReversed walks the stored list from its end, so the last stored encounter is listed
        // first.
        run.encounters.asReversed().forEach { enc ->
            add(SettingRow(enc.areaName, value = enc.outcomeLabel(), labelIcon = sprite(enc.species),
                subtitle = speciesName(enc.species), onClick = { pickingFor = enc })) }
        // The GRAVEYARD group exists only while someone has fainted, so the first faint or the
        // last revival shifts the indices of every row after it.
        if (run.dead.isNotEmpty()) {
            add(groupTitle(tk("GRAVEYARD")))
            // diedIn is treated as optional: an empty string gives a null subtitle, not an empty
            // "Fainted in" line.
            run.dead.forEach { mon -> add(SettingRow(mon.name, value = tr("Lv{0}", mon.diedLevel),
                labelIcon = sprite(mon.species),
                subtitle = mon.diedIn.takeIf { it.isNotEmpty() }?.let { tr("Fainted in {0}", it) },
                onClick = { confirming = Triple(tr("BRING BACK {0}?", mon.name),
                    tr("Puts {0} back in the run, for a faint that shouldn't count.", mon.name)) {
                    // Reviving passes no where, unlike the faint call above.
                    Nuzlocke.setDead(mon.personality, dead = false) } })) }
        }
        add(groupTitle(tk("RULES")))
        // Each toggle copies this snapshot with one flag flipped and hands the whole rules object
        // to setRules.
        val r = run.rules
        add(SettingRow(tk("DUPES CLAUSE"), value = if (r.dupes) tk("ON") else tk("OFF"),
            subtitle = tk("A POKéMON you've caught before doesn't use up an area"),
            onClick = { Nuzlocke.setRules(r.copy(dupes = !r.dupes)) }))
        add(SettingRow(tk("WARNINGS"), value = if (r.warnings) tk("ON") else tk("OFF"),
            subtitle = tk("Notices on the game screen as the run goes"),
            onClick = { Nuzlocke.setRules(r.copy(warnings = !r.warnings)) }))
        // NEW RUN never acts directly; it clears the run only after YES in the confirmation.
        add(SettingRow(tk("NEW RUN"), value = null,
            onClick = { confirming = Triple(tr("NEW RUN?"),
                tr("Forgets every encounter and fainted POKéMON of this run. Your party right now starts the new one.")) {
                Nuzlocke.newRun() } }))
    }

    // Children drawn later in this Box sit on top, so the picker and the confirmation appear over
    // the list.
    Box(modifier.fillMaxSize(), Alignment.TopStart) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // The second title line counts the current run, for example "3 ALIVE · 1 FAINTED".
            OptionTitleWindow(tk("NUZLOCKE"), m, title2 = tr("{0} ALIVE · {1} FAINTED",
                run.alive.size, run.dead.size))
            WindowGap(m)
            // weight(1f) gives the list all the height the title and gap leave.
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
                // The clamp keeps a stale index in range when rows shrink, for example selected 9
                // with 8 rows becomes 7. Activating a row first moves the selection there and then
                // runs that row's onClick.
                GroupedRows(rows, m, selected = selected.coerceIn(0, rows.lastIndex),
                    onSelect = { i -> selected = i; rows[i].onClick() },
                    labelWeight = 0.66f,
                    onSelectedChange = { selected = it })
            }
        }
        // NOW is not offered as a choice, so an encounter in that state passes a null selection,
        // and picking "NOT USED" sends null to setOutcome for that area.
        pickingFor?.let { enc ->
            OptionSelector(title = enc.areaName,
                options = listOf(NuzlockeOutcome.CAUGHT, NuzlockeOutcome.MISSED, null),
                selected = enc.outcome.takeIf { it != NuzlockeOutcome.NOW },
                label = { tr(when (it) {
                    NuzlockeOutcome.CAUGHT -> "CAUGHT|run"; NuzlockeOutcome.MISSED -> "MISSED"; else -> "NOT USED" }) },
                m = m,
                onPick = { o -> Nuzlocke.setOutcome(enc.area, o); pickingFor = null },
                onDismiss = { pickingFor = null })
        }
        // The Triple is unpacked here, and confirming is cleared before the action runs, so the
        // dialog closes whatever the action does.
        confirming?.let { (title, lead, act) ->
            OptionConfirm(title = title, message = lead, confirmLabel = tk("YES"), m = m,
                onConfirm = { confirming = null; act() }, onDismiss = { confirming = null })
        }
    }
}

/// The feature present but switched off: a window that explains, points at SETTINGS, and
/// offers a one-tap TURN ON.
@Composable
private fun NuzlockeOff(modifier: Modifier) {
    val m = rememberGbaTextMetrics()
    Box(modifier.fillMaxSize(), Alignment.Center) {
        // The width cap keeps the explanation readable on wide screens; narrower screens use their
        // full width.
        Column(Modifier.widthIn(max = 560.dp), Arrangement.Top, Alignment.Start) {
            OptionTitleWindow(tk("NUZLOCKE"), m, title2 = tk("OFF"))
            Spacer(Modifier.height(m.u * 4))
            // fill = false lets the window keep its natural height and grow only up to the space
            // left.
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f, fill = false)) {
                Column(Modifier.padding(horizontal = m.u * 8, vertical = m.u * 6),
                    Arrangement.spacedBy(m.u * 6), Alignment.Start) {
                    // Natural height; the text scrolls only when it doesn't fit, and the
                    // button below keeps its row either way.
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                        Arrangement.spacedBy(m.u * 6), Alignment.Start) {
                        GbaText(tr("NUZLOCKE tracking is off for this game. Turn it on and the companion keeps score of your run: only the first wild POKéMON in each area counts, and a POKéMON that faints is out for good."),
                            color = OptionColors.label, shadow = OptionColors.labelShadow, metrics = m,
                            maxLines = Int.MAX_VALUE)
                        GbaText(tr("You can turn it off again in SETTINGS, under GAMEPLAY."),
                            color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                            metrics = rememberGbaTextMetrics(1f), maxLines = Int.MAX_VALUE)
                    }
                    // The button lives outside the scrolling column, so it stays visible however
                    // long the text gets.
                    OptionButton(tk("TURN ON"), m, onClick = { Nuzlocke.setOn(true) },
                        modifier = Modifier.fillMaxWidth().height(m.rowHeight * 1.4f).focusStart(true))
                }
            }
        }
    }
}

/// A small badge marking a POKéMON as out of the run: the GRAVE glyph on a shaded
/// title-style panel.
@Composable
fun NuzlockeDeadTag(modifier: Modifier = Modifier) {
    // At 0.75 scale, the badge is drawn smaller than normal list text.
    val m = rememberGbaTextMetrics(0.75f)
    val u = m.u
    // The background lambda is remembered per u, so it is rebuilt only when the unit size changes,
    // and the layer sizes are converted to pixels inside the draw scope.
    val shade: DrawScope.() -> Unit = remember(u) { {
        drawLayeredBox(inPx(OptionColors.titleLayers, u.toPx()), OptionColors.titleFill,
            2 * u.toPx())
    } }
    // Spoken: the glyph carries its meaning for accessibility.
    Box(modifier.drawBehind(shade).semantics { contentDescription = tr("Out of the run") }
        .padding(horizontal = u * 3, vertical = u * 1), Alignment.TopStart) {
        // The glyph is sized from the badge's smaller metrics, at 1.5 line heights.
        PixelArt(TabIcons.grave.bitmap, TabIcons.grave.palette,
            Modifier.size(m.lineHeight * 1.5f))
    }
}

/**
 * The when has no else branch, so it must cover every NuzlockeOutcome value, and a new outcome
 * needs a label here.
 */
private fun NuzlockeEncounter.outcomeLabel() = tr(when (outcome) {
    NuzlockeOutcome.CAUGHT -> "CAUGHT|run"; NuzlockeOutcome.MISSED -> "MISSED"; NuzlockeOutcome.NOW -> "NOW" })

/**
 * An empty areaName means the POKéMON had no recorded joining area, so it is shown as being there
 * from the start.
 */
private fun joinedLine(mon: NuzlockeMon): String =
    mon.areaName.takeIf { it.isNotEmpty() }?.let { tr("Joined in {0}", it) } ?: tr("With you from the start")
