/*
 * Renders the missions tab: a title bar with a done count and a filter button, then either a
 * waiting message or a lazy list with the story mission followed by the missions grouped by
 * category. MissionsScreen owns the saved filter and the index of the one expanded card. It passes
 * `expanded` and `onClick` down to each MissionRow, and the filter selector writes back into the
 * same filter state. Rows and the checklist fetch their text records from the log's table by
 * mission index, remembered per table and index. An expanded row adds place, description,
 * remaining count, reward and an item checklist.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color

import com.garromex.app.companion.data.Mission
import com.garromex.app.companion.data.MissionLog
import com.garromex.app.companion.data.MissionLogs
import com.garromex.app.companion.data.MissionState
import com.garromex.app.companion.data.MissionTable
import com.garromex.app.companion.data.RomMissionText
import com.garromex.app.companion.data.lookupLocation
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

@Composable
fun MissionsScreen(
  log: MissionLog?,
  modifier: Modifier = Modifier,
  initialFilter: MissionFilter = MissionFilter.ALL,
  filterMenuOpen: Boolean = false,
  initialOpenIndex: Int? = null,
) {
  val metrics = rememberGbaTextMetrics()
  val titleMetrics = rememberGbaTextMetrics(1f)
  // `filter` and `openIndex` use rememberSaveable so they survive activity recreation.
  // `filterMenu` uses plain remember, so an open selector is not restored.
  var filter by rememberSaveable { mutableStateOf(initialFilter) }
  var filterMenu by remember { mutableStateOf(filterMenuOpen) }
  // Holds a `Mission.index`, not a list position. Null means no card is open, and at most one card
  // is open at a time.
  var openIndex by rememberSaveable { mutableStateOf(initialOpenIndex) }
  // System back closes an expanded card instead of leaving the screen.
  CompanionBackHandler(openIndex != null) { openIndex = null }
  val missions = log?.missions.orEmpty()
  val order = listOf(
    MissionState.REWARD,
    MissionState.ACTIVE,
    MissionState.INACTIVE,
    MissionState.DONE,
  )
  // Stable grouping by state, then filtering: missions [DONE a, ACTIVE b, REWARD c, ACTIVE d]
  // become [c, b, d, a]. All four states are listed, so none are dropped before the filter runs.
  val shown = order.flatMap { state -> missions.filter { it.state == state } }
    .filter { filter.shows(it) }
  Column(modifier.fillMaxSize()) {
    OptionTitleWindow(
      title = companionTabLabel("MISSIONS"),
      metrics = metrics,
      title2 = if (log != null && missions.isNotEmpty()) {
        tr("{0} OF {1} DONE", log.doneCount, missions.size)
      } else {
        null
      },
    ) {
      if (log != null) {
        Spacer(Modifier.width(metrics.u * 6))
        OptionButton(
          label = tk(filter.short),
          metrics = titleMetrics,
          onClick = { filterMenu = true },
          iconLayers = PixelIcons.filter,
          value = filter != MissionFilter.ALL,
          contentDescription = tr("FILTER"),
        )
      }
    }
    Spacer(Modifier.height(metrics.u * 4))
    // A null log means no game data has arrived yet, so only the waiting message is drawn.
    if (log == null) {
      OptionListWindow(metrics, modifier = Modifier.fillMaxWidth().weight(1f)) {
        GbaText(
          text = tr("Waiting for the game..."),
          color = OptionColors.label,
          shadow = OptionColors.labelShadow,
          metrics = metrics,
          modifier = Modifier.padding(metrics.u * 8),
        )
      }
    } else {
      val listState = rememberLazyListState()
      // Scroll the opened card into view when it is among the visible items.
      LaunchedEffect(openIndex) {
        val index = openIndex ?: return@LaunchedEffect
        // Mission items are keyed by their Int index and every other item by a String, so this
        // lookup can only match a mission row. `item.index` is its position in the lazy list,
        // which includes section titles.
        val item = listState.layoutInfo.visibleItemsInfo
          .firstOrNull { it.key == index } ?: return@LaunchedEffect
        listState.animateScrollToItem(item.index)
      }
      OptionListWindow(metrics, modifier = Modifier.fillMaxWidth().weight(1f)) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
          // The story section appears only when the current filter accepts the story mission.
          log.story?.let { story ->
            if (filter.shows(story)) {
              item(key = "story-title") {
                SectionTitle(
                  tk("STORY"),
                  titleMetrics,
                  metrics,
                  first = true,
                )
              }
              item(key = "story") { StoryRow(log, story, metrics, titleMetrics) }
            }
          }
          // Group by category when the table names more than one.
          val categories = log.table?.categoryNames.orEmpty().map(RomMissionText::text)
          val groups = if (categories.size > 1) {
            // A mission's `category` is used as a position in `categoryNames`. With names [A, B],
            // a mission with category 1 lands under B, and one whose category is not 0 or 1
            // appears in no group.
            categories.mapIndexed { index, name ->
              name to shown.filter { it.category == index }
            }
          } else {
            // With zero or one category name, every shown mission goes into a single group titled
            // like the tab.
            listOf(companionTabLabel("MISSIONS") to shown)
          }
          groups.forEachIndexed { index, (name, group) ->
            item(key = "missions-title-$index") {
              SectionTitle(
                title = name,
                metrics = titleMetrics,
                titleMetrics = metrics,
                first = index == 0 && log.story?.let { filter.shows(it) } != true,
              )
            }
            // Each empty group gets a message. The long hint is used only when the log has no
            // missions at all; otherwise the filter or category left this group empty.
            if (group.isEmpty()) {
              item(key = "none-$index") {
                GbaText(
                  text = if (missions.isEmpty()) {
                    tr("No missions yet. Help someone who asks, and their mission shows up here.")
                  } else {
                    tr("None here.")
                  },
                  color = OptionColors.label,
                  shadow = OptionColors.labelShadow,
                  metrics = titleMetrics,
                  modifier = Modifier.padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                  maxLines = 3,
                )
              }
            }
            // Keys are mission indexes so the open card and the scroll lookup stay tied to a
            // mission across reordering. LazyColumn requires keys to be unique.
            items(group, key = { it.index }) { mission ->
              MissionRow(
                log = log,
                mission = mission,
                metrics = metrics,
                titleMetrics = titleMetrics,
                expanded = openIndex == mission.index,
                // No divider above the first row of a group.
                showDivider = mission.index != group[0].index,
                onClick = { openIndex = if (openIndex == mission.index) null else mission.index },
              )
            }
          }
        }
      }
    }
  }
  // Drawn after the main column, on top of it. Picking applies the filter and closes the menu;
  // dismissing keeps the old filter.
  if (filterMenu) {
    OptionSelector(
      title = tk("FILTER"),
      options = MissionFilter.entries,
      selected = filter,
      label = { tk(it.label) },
      m = metrics,
      onPick = {
        filter = it
        filterMenu = false
      },
      onDismiss = { filterMenu = false },
    )
  }
}

/**
 * Text uses `metrics`, while padding is scaled by `titleMetrics.u`: top is 2 units for the first
 * heading, 6 otherwise. Both callers pass the screen's titleMetrics as `metrics` and its main
 * metrics as `titleMetrics`.
 */
@Composable
private fun SectionTitle(
  title: String,
  metrics: GbaTextMetrics,
  titleMetrics: GbaTextMetrics,
  first: Boolean,
) {
  GbaText(
    text = title,
    color = OptionColors.muted,
    shadow = OptionColors.mutedShadow,
    metrics = metrics,
    modifier = Modifier.padding(
      start = titleMetrics.u * 6,
      top = titleMetrics.u * (if (first) 2 else 6),
      bottom = titleMetrics.u * 2,
    ),
  )
}

@Composable
private fun StoryRow(log: MissionLog, mission: Mission, metrics: GbaTextMetrics, titleMetrics: GbaTextMetrics) {
  // The record list is rebuilt only when the table or mission index changes. A missing table or an
  // out-of-range index leaves the name blank.
  val row = remember(log.table, mission.index) {
    log.table?.let { MissionLogs.records(RomMissionText.reader, it).getOrNull(mission.index) }
  }
  val message = log.storyLine
  // The story line text is rendered with the log's names. It stays empty when there is no story
  // line, which hides the block below.
  val confirm = message?.text?.let { RomMissionText.text(it, log.names) } ?: ""
  Column(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 8 * metrics.u, vertical = 4 * metrics.u),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      GbaText(
        text = row?.let(RomMissionText::name) ?: "",
        color = OptionColors.label,
        shadow = OptionColors.labelShadow,
        metrics = metrics,
        modifier = Modifier.weight(1f),
      )
      StateTag(mission.state, metrics)
    }
    // A place line is shown only when the MAPSEC resolves to a usable area name.
    message?.mapsec?.let(::placeName)?.let {
      GbaText(it, OptionColors.muted, OptionColors.mutedShadow, titleMetrics)
    }
    if (confirm.isNotEmpty()) {
      Spacer(Modifier.height(metrics.u * 2))
      GbaText(confirm, OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 4)
    }
  }
}

@Composable
private fun MissionRow(
  log: MissionLog,
  mission: Mission,
  metrics: GbaTextMetrics,
  titleMetrics: GbaTextMetrics,
  expanded: Boolean,
  showDivider: Boolean,
  onClick: () -> Unit,
) {
  val table = log.table
  // Same per-index record lookup as the story row; `row` is null without a table or for an index
  // past the list.
  val row = remember(table, mission.index) {
    table?.let { MissionLogs.records(RomMissionText.reader, it).getOrNull(mission.index) }
  }
  // The same source feeds the clickable and the focus collector, so the highlight follows focus
  // moved by keys or D-pad as well as the expanded state.
  val interactionSource = remember { MutableInteractionSource() }
  val isFocused by interactionSource.collectIsFocusedAsState()
  Column(
    Modifier
      .fillMaxWidth()
      // Focused or expanded rows are highlighted.
      .background(
        when {
          isFocused -> OptionColors.rowSelected
          expanded -> OptionColors.rowSelected
          else -> Color.Transparent
        },
      )
      .then(
        // Divider line drawn behind the row.
        if (showDivider) {
          androidx.compose.ui.Modifier.drawBehind {
            drawRowDivider(OptionColors.divider, metrics.u.toPx(), 4 * metrics.u.toPx())
          }
        } else {
          androidx.compose.ui.Modifier
        },
      )
      .soundClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
      .padding(horizontal = 8 * metrics.u, vertical = metrics.u * 4),
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      GbaText(
        text = row?.let(RomMissionText::name) ?: "",
        color = OptionColors.label,
        shadow = OptionColors.labelShadow,
        metrics = metrics,
        modifier = Modifier.weight(1f),
      )
      StateTag(mission.state, metrics)
    }
    // Details need both an open card and a record. An open mission whose record is missing shows
    // only its name row.
    if (expanded && row != null) {
      // The record's own place text wins, and the MAPSEC name is the fallback. Both may be null,
      // which hides the line and the reward text below.
      val place = RomMissionText.place(row) ?: placeName(row.mapsec)
      place?.let {
        GbaText(it, OptionColors.muted, OptionColors.mutedShadow, titleMetrics)
      }
      Spacer(Modifier.height(metrics.u * 2))
      // An empty description is skipped rather than drawn as a blank line.
      val description = RomMissionText.description(mission, log)
      if (description.isNotEmpty()) {
        GbaText(
          text = description,
          color = OptionColors.label,
          shadow = OptionColors.labelShadow,
          metrics = titleMetrics,
          maxLines = 6,
        )
      }
      // Null when there is no table or when no remaining text applies, and then nothing is drawn.
      val remaining = table?.let { RomMissionText.remaining(it, mission) }
      remaining?.let {
        Spacer(Modifier.height(metrics.u * 2))
        GbaText(it, OptionColors.value, OptionColors.valueShadow, titleMetrics)
      }
      // The reward line needs the REWARD state, a table and a resolved place, since the place is
      // passed into the reward text.
      if (mission.state == MissionState.REWARD && table != null) {
        place?.let {
          Spacer(Modifier.height(metrics.u * 2))
          GbaText(
            RomMissionText.reward(table, it),
            OptionColors.value, OptionColors.valueShadow, titleMetrics, maxLines = 2,
          )
        }
      }
      // The checklist appears only for missions that track item flags.
      if (mission.items.isNotEmpty() && table != null) {
        Spacer(Modifier.height(metrics.u * 4))
        Checklist(table, mission, metrics, titleMetrics)
      }
    }
  }
}

@Composable
private fun Checklist(
  table: MissionTable,
  mission: Mission,
  metrics: GbaTextMetrics,
  titleMetrics: GbaTextMetrics,
) {
  // Item records are read once per table and mission index rather than on every recomposition.
  val items = remember(table, mission.index) {
    MissionLogs.items(RomMissionText.reader, table, mission.index)
  }
  // The number width is the digit count of the item total, at least 2: 9 items give "01." to
  // "09.", and 120 items give "001." to "120.".
  val width = items.size.toString().length.coerceAtLeast(2)
  Column(verticalArrangement = Arrangement.spacedBy(2 * metrics.u)) {
    items.forEachIndexed { index, item ->
      val collected = mission.items.getOrNull(index) == true
      Row(verticalAlignment = Alignment.Top) {
        GbaText(
          text = "${(index + 1).toString().padStart(width, '0')}.",
          color = OptionColors.muted,
          shadow = OptionColors.mutedShadow,
          metrics = titleMetrics,
        )
        Spacer(Modifier.width(4 * metrics.u))
        Column(Modifier.weight(1f)) {
          GbaText(
            text = if (collected) {
              RomMissionText.itemName(item)
            } else {
              "??????"
            },
            color = OptionColors.label,
            shadow = OptionColors.labelShadow,
            metrics = titleMetrics,
          )
          if (collected) {
            // Item text, shown only once the item is collected.
            RomMissionText.itemText(item).takeIf { it.isNotEmpty() }?.let {
              GbaText(
                it,
                OptionColors.muted,
                OptionColors.mutedShadow,
                titleMetrics,
                maxLines = 3,
              )
            }
          }
        }
        // Collected items reuse the DONE tag as a check mark.
        if (collected) StateTag(MissionState.DONE, metrics)
      }
    }
  }
}

/** A MAPSEC index as a place name, nothing when it names no area (0 or less, Indoors, unknown area). */
private fun placeName(mapsec: Int): String? {
  if (mapsec <= 0) return null
  // The filter compares against the same translated strings, so "Indoors" and the unknown-area
  // text are dropped only if the looked-up name matches them exactly in the current language. For
  // example, 300 is dropped only when the name equals the translation of "Unknown area (300)".
  return lookupLocation(mapsec).mapSecName
    .takeUnless { it.isBlank() || it == tr("Indoors") || it == tr("Unknown area ({0})", mapsec) }
}

@Composable
private fun StateTag(state: MissionState, metrics: GbaTextMetrics) {
  // The `when` is exhaustive over MissionState, so adding a state requires a label and color here.
  // Each color is a fully opaque ARGB value.
  val (label, color) = when (state) {
    MissionState.ACTIVE -> tr("ACTIVE") to Color(0xFF3868D8)
    MissionState.REWARD -> tr("REWARD") to Color(0xFFD03838)
    MissionState.DONE -> tr("DONE") to Color(0xFF30A048)
    MissionState.INACTIVE -> tr("INACTIVE") to Color(0xFF7C8494)
  }
  GameTagBox(
    text = label,
    color = color,
    pixelSize = metrics.px,
    minWidth = 40,
  )
}
