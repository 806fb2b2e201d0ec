/*
 * Draws the companion's achievements page from the flows of a CompanionAchievements session.
 * AchievementsScreen collects the session state and the open leaderboard page, then a single when
 * picks a notice, an open leaderboard, the leaderboard list or the achievement list. The session
 * is only read and called back through retry, openLeaderboard and closeLeaderboard. Which list
 * shows is kept in the local saveable boards flag, and the filter and its menu live inside
 * AchievementList. The rows share rowDivider and SectionHeading, and badges load through
 * AchievementBadges on the IO dispatcher.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.Achievement
import com.garromex.app.companion.AchievementsState
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.Leaderboard
import com.garromex.app.companion.LeaderboardEntry
import com.garromex.app.companion.LeaderboardPage
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The companion's ACHIEVEMENTS page on the game screen's [achievements] (the app's
 * RetroAchievements session): why there is no list (not signed in, the site out of reach, no set
 * for this ROM, a set without achievements), else the game's achievements by their list groups
 * under the [AchievementFilter] picked, its leaderboards, and the open leaderboard's ranks.
 */
@Composable
fun AchievementsScreen(achievements: CompanionAchievements?, modifier: Modifier = Modifier) {
    // Two text sizes are passed to every composable below: m for titles and rows, and small, built
    // with 0.75f, for hints, descriptions and points.
    val m = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(0.75f)
    // With no session the state comes from NO_STATE, so s stays null and the loading notice shows.
    val state by (achievements?.state ?: NO_STATE).collectAsState()
    val open by (achievements?.leaderboardPage ?: CompanionAchievements.NO_PAGE).collectAsState()
    // Saveable, so the choice between achievements and leaderboards outlives recreation; it only
    // counts while the session has leaderboards.
    var boards by rememberSaveable { mutableStateOf(false) }
    // Copied into plain vals so the when below can smart-cast them, since delegated properties
    // like state and open can't be smart-cast.
    val s = state
    val game = s?.game
    val page = open
    Box(modifier.fillMaxSize()) {
        // Order matters: each branch assumes the earlier ones failed, so user is non-null from the
        // offline check on and game is non-null from the open-leaderboard check on. An open
        // leaderboard wins over both lists, and a true boards flag with no leaderboards falls
        // through to the achievement checks.
        when {
            s == null -> AchievementsNotice(tr("LOADING ACHIEVEMENTS"), null, m, small)
            s.user == null -> AchievementsNotice(tr("NOT SIGNED IN"),
                tr("Sign in to RetroAchievements in SETTINGS on the top screen (RetroAchievements). Achievements then unlock as you play and show up here."), m, small)
            s.offline -> AchievementsNotice(tr("CAN'T REACH RetroAchievements"),
                tr("Signed in as {0}, but the server can't be reached right now. It's tried again by itself every few minutes.", s.user.orEmpty()), m, small) {
                // Retry is the only action any notice offers, and only in the offline case.
                OptionButton(tk("TRY AGAIN"), m, onClick = { achievements?.retry() })
            }
            game == null -> AchievementsNotice(tr("NO ACHIEVEMENTS FOR THIS ROM"),
                tr("RetroAchievements matches a ROM by its exact hash. Retail games and some popular hacks have sets; a patched or rebuilt ROM usually doesn't."), m, small)
            // BACK here asks the session to close the page; the screen changes only when the page
            // flow turns null.
            page != null -> LeaderboardView(page, m, small) { achievements?.closeLeaderboard() }
            boards && s.leaderboards.isNotEmpty() -> LeaderboardList(s, m, small, { boards = false }) { achievements?.openLeaderboard(it) }
            s.achievements.isEmpty() -> AchievementsNotice(tr("NO ACHIEVEMENTS YET"),
                tr("RetroAchievements knows this game, but nobody has made achievements for it yet."), m, small)
            else -> AchievementList(s, m, small) { boards = true }
        }
    }
}

/** The page's state where no session is handed in. */
private val NO_STATE: StateFlow<AchievementsState?> = MutableStateFlow(null)

/** A notice in the list's place: its [title], the [hint] under it and an [action] row. */
@Composable
private fun AchievementsNotice(
    title: String,
    hint: String?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    action: (@Composable () -> Unit)? = null,
) = Column(Modifier.fillMaxSize()) {
    // Every notice keeps the ACHIEVEMENTS tab title, so the header stays the same across states.
    OptionTitleWindow(companionTabLabel("ACHIEVEMENTS"), m)
    Spacer(Modifier.height(m.u * 4))
    OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(m.u * 4)) {
            GbaText(title, OptionColors.label, OptionColors.labelShadow, m, maxLines = 2)
            // The hint and the action row are each left out when null; the loading notice has
            // neither.
            hint?.let { GbaText(it, OptionColors.muted, OptionColors.mutedShadow, small, Modifier.padding(top = m.u * 2), maxLines = 6) }
            action?.let { Row(Modifier.padding(top = m.u * 4)) { it() } }
        }
    }
}

/**
 * The game's achievements: the title window with the unlocked count and points, the filter and
 * the leaderboards ([onBoards]), over the rows the filter shows, grouped by their list sections.
 */
@Composable
private fun AchievementList(s: AchievementsState, m: GbaTextMetrics, small: GbaTextMetrics, onBoards: () -> Unit) {
    // The filter is saveable but the menu's open flag uses plain remember, so after recreation the
    // filter is kept and the menu is closed.
    var filter by rememberSaveable { mutableStateOf(AchievementFilter.ALL) }
    var filterMenu by remember { mutableStateOf(false) }
    val all = s.achievements
    // The header's counts and points always use every achievement, not just those the filter
    // shows.
    val unlocked = all.filter { it.unlocked }
    val shown = all.filter { filter.shows(it) }
    Column(Modifier.fillMaxSize()) {
        OptionTitleWindow(
            title = s.game?.title.orEmpty().ifEmpty { companionTabLabel("ACHIEVEMENTS") },
            metrics = m,
            title2 = tr("{0} OF {1} UNLOCKED · SOFTCORE", unlocked.size, all.size),
        ) {
            Spacer(Modifier.width(m.u * 6))
            // value marks the button whenever a filter other than ALL is active.
            OptionButton(
                label = tk(filter.short),
                metrics = small,
                onClick = { filterMenu = true },
                iconLayers = PixelIcons.filter,
                value = filter != AchievementFilter.ALL,
                contentDescription = tr("FILTER"),
            )
            // The BOARDS button appears only when there are leaderboards, matching the boards
            // check in AchievementsScreen.
            if (s.leaderboards.isNotEmpty()) {
                Spacer(Modifier.width(m.u * 4))
                OptionButton(tr("{0} BOARDS", s.leaderboards.size), small, onClick = onBoards)
            }
        }
        GbaText(tr("{0}/{1} PTS", unlocked.sumOf { it.points }, all.sumOf { it.points }), OptionColors.muted, OptionColors.mutedShadow,
            small, Modifier.padding(horizontal = m.u * 6, vertical = m.u * 2))
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            if (shown.isEmpty()) {
                // shown can only be empty under a filter other than ALL, since this list is
                // reached only with at least one achievement. LOCKED then means everything is
                // unlocked, and any other filter gets the not-yet message.
                GbaText(tr(if (filter == AchievementFilter.LOCKED) "ALL UNLOCKED!" else "NONE UNLOCKED YET"),
                    OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 8))
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState()) {
                    // Keyed by achievement id so rows keep their Compose state when the filter
                    // changes the list.
                    itemsIndexed(shown, key = { _, a -> a.id }) { i, a ->
                        // A section's heading over its first row; a divider under every row but its last.
                        if (i == 0 || shown[i - 1].section != a.section) SectionHeading(tr(a.section), i == 0, m, small)
                        // Sections A, A, B give row 0 a divider and rows 1 and 2 none, since row 1
                        // is followed by another section and row 2 is last.
                        AchievementRow(a, m, small, i < shown.lastIndex && shown[i + 1].section == a.section)
                    }
                }
            }
        }
    }
    // Picking an option sets the filter and closes the menu in one step; dismissing only closes
    // it.
    if (filterMenu) {
        OptionSelector(
            title = tk("FILTER"),
            options = AchievementFilter.entries,
            selected = filter,
            label = { tk(it.label) },
            m = m,
            onPick = { filter = it; filterMenu = false },
            onDismiss = { filterMenu = false },
        )
    }
}

/** A list section's heading; the [first] sits closer to the top. */
@Composable
private fun SectionHeading(title: String, first: Boolean, m: GbaTextMetrics, small: GbaTextMetrics) =
    GbaText(title, OptionColors.muted, OptionColors.mutedShadow, small,
        Modifier.padding(start = m.u * 6, top = m.u * if (first) 2 else 6, bottom = m.u * 2))

/** The row divider the lists draw under a row when [on]. */
private fun Modifier.rowDivider(on: Boolean, u: Dp): Modifier =
    if (on) drawBehind { drawRowDivider(OptionColors.divider, u.toPx(), 4 * u.toPx()) } else this

/** One achievement: its badge, title, description and progress, and its points; [divider] under it. */
@Composable
internal fun AchievementRow(a: Achievement, m: GbaTextMetrics, small: GbaTextMetrics, divider: Boolean) {
    val u = m.u
    Row(
        Modifier.fillMaxWidth().rowDivider(divider, u).padding(horizontal = u * 6, vertical = u * 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The elvis binds inside the else: an unlocked row uses badgeUrl, and a locked row uses
        // lockedBadgeUrl or, without one, badgeUrl.
        val badge = if (a.unlocked) a.badgeUrl else a.lockedBadgeUrl ?: a.badgeUrl
        // With icons off or no URL, both the badge and its spacer are left out, so the text starts
        // at the row's padding; while a badge is loading only the spacer is drawn.
        if (AchievementIcons.shown && badge != null) {
            rememberBadge(badge)?.let { Image(it, null, Modifier.size(m.lineHeight * 2)) }
            Spacer(Modifier.width(u * 4))
        }
        Column(Modifier.weight(1f)) {
            GbaText(a.title, if (a.unlocked) OptionColors.value else OptionColors.label,
                if (a.unlocked) OptionColors.valueShadow else OptionColors.labelShadow, m, maxLines = 2)
            GbaText(a.description, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 3)
            // Progress text shows only for a locked achievement that has some.
            if (!a.unlocked && a.progress.isNotEmpty()) GbaText(a.progress, OptionColors.value, OptionColors.valueShadow, small)
        }
        Spacer(Modifier.width(u * 4))
        GbaText("${a.points} " + tr("PTS"), OptionColors.label, OptionColors.labelShadow, small)
    }
}

/** A badge's image as [AchievementBadges] loads it off the main thread; null until it is there. */
@Composable
private fun rememberBadge(url: String): ImageBitmap? =
    produceState(AchievementBadges.cached(url), url) {
        // Starts from AchievementBadges.cached and relaunches when url changes; whatever load
        // returns, null included, replaces that first value.
        value = withContext(Dispatchers.IO) { AchievementBadges.load(url) }
    }.value

/** The game's leaderboards by their sections; a tap opens one ([onOpen] with its id), BACK returns. */
@Composable
private fun LeaderboardList(s: AchievementsState, m: GbaTextMetrics, small: GbaTextMetrics, onBack: () -> Unit, onOpen: (Int) -> Unit) {
    CompanionBackHandler(onBack = onBack)
    val boards = s.leaderboards
    Column(Modifier.fillMaxSize()) {
        OptionTitleWindow(tr("LEADERBOARDS"), m, title2 = s.game?.title, onBack = onBack)
        Spacer(Modifier.height(m.u * 4))
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(boards, key = { _, b -> b.id }) { i, b ->
                    if (i == 0 || boards[i - 1].section != b.section) SectionHeading(tr(b.section.ifEmpty { tk("LEADERBOARDS") }), i == 0, m, small)
                    // The row only reports a click; the board id is added here before calling
                    // onOpen.
                    LeaderboardRow(b, m, small, i < boards.lastIndex && boards[i + 1].section == b.section) { onOpen(b.id) }
                }
            }
        }
    }
}

/** One leaderboard: its title and description, and the arrow of a row that opens; [divider] under it. */
@Composable
private fun LeaderboardRow(board: Leaderboard, m: GbaTextMetrics, small: GbaTextMetrics, divider: Boolean, onOpen: () -> Unit) {
    val u = m.u
    Row(
        Modifier.fillMaxWidth().rowDivider(divider, u).soundClickable(onClick = onOpen).padding(horizontal = u * 8, vertical = u * 5),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            GbaText(board.title, OptionColors.label, OptionColors.labelShadow, m)
            GbaText(board.description, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 2)
        }
        Spacer(Modifier.width(u * 6))
        // The arrow's size follows the line height, 0.3 wide by 0.5 tall, so it scales with the
        // text.
        PixelIcon(PixelIcons.cursorRight, OptionColors.value, Modifier.width(m.lineHeight * 0.3f).height(m.lineHeight * 0.5f))
    }
}

/** An open leaderboard: its first ranks and the ranks around the player, or why there are none. */
@Composable
private fun LeaderboardView(page: LeaderboardPage, m: GbaTextMetrics, small: GbaTextMetrics, onBack: () -> Unit) {
    CompanionBackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        // The entry count comes from page.total, not from the rows shown, which are only the top
        // ranks and those near the player.
        OptionTitleWindow(page.board.title, m, title2 = tr("{0} ENTRIES", page.total), onBack = onBack)
        GbaText(page.board.description, OptionColors.muted, OptionColors.mutedShadow, small,
            Modifier.padding(horizontal = m.u * 6, vertical = m.u * 2), maxLines = 2)
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            // An error wins over the rows, and the empty notice shows only when both top and near
            // are empty.
            when {
                page.error != null -> Column(Modifier.padding(m.u * 4)) {
                    GbaText(tr("COULDN'T LOAD THE LEADERBOARD"), OptionColors.label, OptionColors.labelShadow, m)
                    GbaText(page.error, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 3)
                }
                page.top.isEmpty() && page.near.isEmpty() ->
                    GbaText(tr("NO ENTRIES YET"), OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 8))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    leaderboardRows(page.top, m, page.top)
                    // The near block and the gap before it are added only when there are ranks
                    // near the player.
                    if (page.near.isNotEmpty()) {
                        item { Spacer(Modifier.height(m.u * 6)) }
                        leaderboardRows(page.near, m, page.near)
                    }
                }
            }
        }
    }
}

/** One leaderboard rank: rank, user and score, the signed-in user's in the value colours; [divider] under it. */
@Composable
internal fun EntryRow(entry: LeaderboardEntry, m: GbaTextMetrics, divider: Boolean) {
    val u = m.u
    // The signed-in user's row takes the value colours for both ink and shadow.
    val ink = if (entry.isMe) OptionColors.value else OptionColors.label
    val shade = if (entry.isMe) OptionColors.valueShadow else OptionColors.labelShadow
    Row(
        Modifier.fillMaxWidth().rowDivider(divider, u).padding(horizontal = u * 6, vertical = u * 3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank column has a fixed width of three line heights so names line up; the name takes
        // the remaining width and the score its natural width at the end.
        GbaText("${entry.rank}", ink, shade, m, Modifier.width(m.lineHeight * 3))
        GbaText(entry.user, ink, shade, m, Modifier.weight(1f), truncate = true)
        GbaText(entry.score, ink, shade, m)
    }
}
