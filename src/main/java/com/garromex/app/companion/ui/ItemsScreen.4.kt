package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.FavoriteItems
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activePocketOrder
import com.garromex.app.companion.data.isHgss
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.pixelFontFamily

/**
 * The item bag. Pocket tabs are ALL, FAVORITES (while a bag item is a favourite)
 * and each pocket that has items; HGSS uses its own fixed pocket layout. When
 * [pcItems] is given and [use] supports it, a PC toggle shows the stored PC
 * items instead of the bag. Favourites sort first by default; the sort button
 * cycles through the sort orders.
 */
@Composable
fun ItemsScreen(
    items: List<ItemView>, modifier: Modifier = Modifier,
    use: ItemUse? = null,
    notice: ItemNotice? = null,
    selectedItemId: Int? = null,
    // Extra content for the description bar, given the item and the text colours.
    onItemColor: (@Composable (ItemView, Color, Color) -> Unit)? = null,
    // Text appended to an item's name, keyed by item id.
    counts: Map<Int, String> = emptyMap(),
    party: List<MonView> = emptyList(),
    /** When non-null, a pick for the initially selected item starts with this give flag. */
    pickGive: Boolean? = null,
    /** The PC's stored items; null = no PC toggle. */
    pcItems: List<ItemView>? = null,
    startInPc: Boolean = false,
    openPcMove: Boolean = false
) {
    val pcAvailable = pcItems != null && use?.canPcItems() == true
    var showPc by remember { mutableStateOf(startInPc) }
    // showPc is ignored unless the PC toggle is available, so a stale true never shows the PC
    // list.
    val pcMode = showPc && pcAvailable
    val list = if (pcMode) (pcItems ?: emptyList()) else items
    val categoryState = remember { mutableStateOf<Int?>(null) }
    var category by categoryState
    var sort by remember { mutableStateOf(ItemSort.DEFAULT) }
    // Only the first composition picks the initial description; later changes to selectedItemId do
    // not move it.
    val descState = remember { mutableStateOf(list.firstOrNull { selectedItemId != null && it.itemId == selectedItemId }) }
    var desc by descState
    // Points at the first row for the item, matching the "#0" key that viewKeys gives the first
    // occurrence of an id.
    val selectedIndexState = remember { mutableStateOf(desc?.let { "${it.itemId}#0" }) }
    val selectedIndex by selectedIndexState
    val inputModes = LocalInputModeManager.current
    val selectedRequester = remember { FocusRequester() }
    // Uses the shared HGSS bag state when one is provided, otherwise one local to this screen.
    val bag = LocalHgssBag.current ?: remember { HgssBagState() }
    val pal = bagPaletteFor(activeGame, bag.pocket)
    val ownName = ownItemNames()
    // Without the save's own names, fall back to the game's item name table.
    val gameNames = if (ownName != null) null else gameItemNames(activeGame)

    val view = list.map { v ->
        val base = gameNames?.get(v.itemId) ?: v.name
        // With own names the counts are not appended. Example: "Potion" with counts entry "x3"
        // becomes "Potion x3".
        val suffix = if (ownName != null) null else counts[v.itemId]
        v.copy(name = suffix?.let { "$base $it" } ?: base)
    }

    val m = rememberGbaTextMetrics()
    val u = m.u
    val descriptionState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val description by descriptionState
    // The stored text only applies to the row it was made for.
    val copied = description?.takeIf { it.first == selectedIndex }?.second
    val noticeState = remember { mutableStateOf(notice) }
    var shownNotice by noticeState
    val pickState = remember { mutableStateOf<ItemPick?>(null) }
    var pick by pickState
    // remember without keys runs this once, on first composition, so the initial pick is not
    // restarted on recomposition.
    remember {
        if (pickGive != null) desc?.let { startPick(use, pickState, selectedIndexState, descriptionState, it, pickGive) }
        true
    }

    // Pocket tabs follow the active pocket order, trimmed to the pockets that have items.
    val pockets = activePocketOrder
    val presentPockets = if (pcMode) emptyList() else pockets.filter { p -> items.any { it.pocket == p } }
    val favorites = FavoriteItems.ids
    val hasFav = !pcMode && items.any { it.itemId in favorites }
    // Leaves the FAVORITES tab for ALL once no bag item is a favourite any more.
    LaunchedEffect(hasFav) { if (!hasFav && category == -1) category = null }
    val hgss = isHgss(activeGame)
    // HGSS always has a pocket selected; elsewhere null is the ALL tab.
    val activeTab = (category ?: 0.takeIf { hgss })?.takeUnless { it == -1 && !hasFav } ?: 0.takeIf { hgss }
    // -1 is the FAVORITES tab.
    val tabs: List<Int?> = if (hgss) HGSS_POCKETS + listOfNotNull((-1).takeIf { hasFav })
    else listOf<Int?>(null) + listOfNotNull((-1).takeIf { hasFav }) + (presentPockets.takeIf { it.size > 1 } ?: emptyList())
    val caps = capsBagLabels(activeGame)
    val labels = if (pcMode) listOf(tr("PC"))
    else tabs.map { if (caps) capsPocketLabel(it) else titlePocketLabel(it) }
    val fmt: (ItemSort) -> String = { s -> tr(s.label).let { if (caps) it.uppercase() else it } }
    // The PC list is never filtered by tab.
    val shownView = when (if (pcMode) null else activeTab) {
        null -> view
        -1 -> view.filter { it.itemId in favorites }
        else -> view.filter { it.pocket == activeTab }
    }
    val viewSorted = when (sort) {
        // Favourites first, otherwise the source order.
        ItemSort.DEFAULT -> shownView.sortedBy { it.itemId !in favorites }
        ItemSort.NAME -> shownView.sortedBy { it.name }
        // Highest quantity first, with ties ordered by name.
        ItemSort.COUNT -> shownView.sortedWith(compareByDescending<ItemView> { it.quantity }.thenBy { it.name })
        ItemSort.TYPE -> shownView.sortedWith(
            compareBy<ItemView> { pockets.indexOf(it.pocket).let { i -> if (i < 0) Int.MAX_VALUE else i } }.thenBy { it.name })
    }

    val family = pixelFontFamily()
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val scaleX = gameFontScaleX(m)
    // The tab column fits the widest pocket label and the widest sort label.
    val tabWidth = remember(labels, caps, m, family, scaleX) {
        val style = gbaTextStyle(family, m, scaleX)
        val labelWidth = labels.maxOf { measurer.measure(it, style).size.width }
        val sortWidth = ItemSort.entries.maxOf { measurer.measure(fmt(it), style).size.width }
        // The sort label gets 31u of room against 20u for pocket labels; the wider of the two sets
        // the column.
        maxOf(with(density) { labelWidth.toDp() } + 20 * u, with(density) { sortWidth.toDp() } + 31 * u)
    }
    val frame = pal.panelFrame * u
    // Repeated item ids get an ordinal so row keys stay unique.
    val viewKeys = remember(viewSorted) {
        // Keys follow the same "id#ordinal" form as the selection, e.g. ids [5, 5, 7] give "5#0",
        // "5#1", "7#0".
        val seen = HashMap<Int, Int>()
        viewSorted.map { iv ->
            val c = seen.getOrDefault(iv.itemId, 0); seen[iv.itemId] = c + 1; "${iv.itemId}#$c"
        }
    }

    val lazyListState = rememberLazyListState()
    var descHeight by remember { mutableStateOf(0.dp) }
    // Scroll the selected row into view once the list has been laid out.
    LaunchedEffect(desc, favorites) {
        val index = viewKeys.indexOf(selectedIndex)
        // The selected row is not in the current view, so there is nothing to scroll to.
        if (index < 0) return@LaunchedEffect
        // Two empty frames let layoutInfo reflect the current list before visibility is checked.
        withFrameNanos { }
        withFrameNanos { }
        val visible = lazyListState.layoutInfo.visibleItemsInfo
        val end = lazyListState.layoutInfo.viewportEndOffset
        // Only a row whose bottom edge is inside the viewport counts as visible; a partly cut-off
        // row still scrolls.
        if (visible.any { it.index == index && it.offset + it.size <= end }) return@LaunchedEffect
        lazyListState.animateScrollToItem(index)
    }
    // This also runs on first composition, starting the list at the top.
    LaunchedEffect(sort) { lazyListState.scrollToItem(0) }

    // Pending deposit/withdraw.
    val pcAskState = remember { mutableStateOf<PcItemAsk?>(null) }
    var pcAsk by pcAskState
    // Runs once on first composition, using the pcMode of that moment.
    remember {
        if (openPcMove) startPcMove(
            viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState, descriptionState,
            noticeState, pcMode
        )
        true
    }

    val current = pick
    // While a pick is open the party picker replaces the whole bag, and return skips the rest.
    if (current != null) {
        val name = gameNames?.get(current.item.itemId) ?: current.item.name
        ItemPartyPicker(
            current, party, m, modifier, name,
            !current.give && use?.picksMove(current.item.itemId) == true,
            !current.give && use?.boostsPp(current.item.itemId) == true,
            { pick = null },
            { target, slot ->
                onPartyTarget(use, party, current, pickState, selectedIndexState, descriptionState, noticeState, target, slot)
            }
        )
        return
    }

    Box(modifier) {
        if (hgss) {
            HgssBagBody(
                tabs, activeTab, { c -> category = c; desc = null }, viewSorted, viewKeys,
                tr(if (items.isEmpty()) "No items" else "No items in this pocket"),
                selectedIndex.takeIf { desc != null }, favorites,
                { id -> !pcMode && use != null && use.marked(id) },
                pal, m, fmt(sort), { sort = ItemSort.entries[(sort.ordinal + 1) % ItemSort.entries.size] },
                use?.takeIf { it.canPc() }?.let { pcUse -> { openHgssPc(pcUse, noticeState) } },
                if (desc != null) descHeight + 2 * u else 0.dp,
                bag
            ) { item, key ->
                onHgssItemClick(inputModes, this@Box, descState, selectedIndexState, selectedRequester, item, key)
            }
        } else {
            Column(Modifier.fillMaxSize().padding(start = tabWidth)) {
                Box(
                    Modifier.fillMaxWidth().weight(1f)
                        .drawBehind {
                            drawLayeredBox(inPx(pal.panelLayers, u.toPx()), pal.fill, pal.corner * u.toPx())
                        }
                        .padding(frame + 3 * u)
                ) {
                    // An empty source list and an empty filter result get different messages
                    // below.
                    if (list.isNotEmpty() && viewSorted.isNotEmpty()) {
                        Column(Modifier.fillMaxSize()) {
                            LazyColumn(Modifier.fillMaxWidth().weight(1f), state = lazyListState) {
                                itemRows(
                                    viewSorted, viewKeys, pcMode, favorites, use, pal, m, inputModes, descState,
                                    selectedIndexState, selectedRequester
                                )
                            }
                            // The legend shows only while a visible row is marked, and never in PC
                            // mode.
                            if (use != null && !pcMode && viewSorted.any { use.marked(it.itemId) }) MarkLegend(pal)
                        }
                    } else GbaText(
                        if (pcMode) tr("No items in the PC") else if (items.isEmpty()) tr("No items") else tr("No items in this pocket"),
                        pal.text, pal.textShadow, m, Modifier.padding(start = 8 * u, top = u * 2)
                    )
                }
                // Keep the list clear of the description bar.
                if (desc != null) Spacer(Modifier.height(descHeight + u * 2))
            }
            Column(Modifier.width(tabWidth + frame).fillMaxHeight()) {
                val pocketTab: @Composable (Int) -> Unit = { index ->
                    PocketTab(index, labels, pal, m, activeTab, tabs, tabWidth, frame, u, categoryState, descState)
                }
                // The first tab stays fixed; the rest scroll.
                if (tabs.isNotEmpty()) pocketTab(0)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    for (i in 1 until tabs.size) pocketTab(i)
                }
                Column(Modifier.padding(top = u * 2), verticalArrangement = Arrangement.spacedBy(u * 4)) {
                    if (pcAvailable) {
                        PcButton(
                            pal, m, tabWidth - u * 4, NewFeatures.badge("pc_items"),
                            tr(if (pcMode) "BAG" else "PC"), false
                        ) {
                            // The selected item and tab belong to the other list, so both are
                            // cleared.
                            showPc = !pcMode
                            desc = null
                            category = null
                        }
                    } else if (use != null && use.canPc()) {
                        PcButton(pal, m, tabWidth - u * 4, use.actionBadge) { openPc(use, noticeState) }
                    }
                    SortButton(fmt(sort), pal, m, tabWidth - u * 4) {
                        // Cycles through every sort order and wraps back to the first.
                        sort = ItemSort.entries[(sort.ordinal + 1) % ItemSort.entries.size]
                    }
                }
            }
        }

        ItemNoticeHost(
            shownNotice,
            m,
            Modifier.align(Alignment.TopCenter).padding(start = u * 8, top = u * 6, end = u * 8)
        ) { shownNotice = null }

        pcAsk?.let { ask: PcItemAsk ->
            val amountState = remember(ask) { mutableStateOf(ask.item.quantity) }
            var amount by amountState
            OptionSliderPopup(
                tr(if (ask.withdraw) "WITHDRAW" else "DEPOSIT"),
                "×$amount",
                SettingSlider(amount, 1..ask.item.quantity, 1) { amount = it },
                m,
                { pcAsk = null },
                {
                    confirmPcMove(
                        ask, pcAskState, amountState, use, descState, selectedIndexState, descriptionState, noticeState
                    )
                }
            )
        }

        desc?.let { item ->
            CompanionBackHandler { desc = null }
            val isFavorite = item.itemId in favorites
            val onFavorite: (() -> Unit)? = if (pcMode) null else {
                { FavoriteItems.toggle(item.itemId) }
            }
            val badge = use?.useBadge(item.itemId)
            // Use and give apply only to items present in the bag, never to PC rows.
            val onUse: (() -> Unit)? = use
                ?.takeIf { !pcMode && it.canUse(item.itemId) && items.any { v -> v.itemId == item.itemId } }
                ?.let { user ->
                    { useItem(user, item, use, pickState, selectedIndexState, descriptionState, noticeState) }
                }
            val onGive: (() -> Unit)? = use
                ?.takeIf { !pcMode && it.canGive(item.itemId) && items.any { v -> v.itemId == item.itemId } }
                ?.let { { giveItem(item, use, pickState, selectedIndexState, descriptionState) } }
            // PC mode offers a withdrawal; bag items offer a deposit only for pockets that use
            // accepts.
            val pcAction: Pair<String, () -> Unit>? = when {
                !pcAvailable -> null
                pcMode -> tr("WITHDRAW") to {
                    startPcMove(
                        viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState,
                        descriptionState, noticeState, true
                    )
                }
                use?.depositsPcItem(item.pocket) == true -> tr("DEPOSIT") to {
                    startPcMove(
                        viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState,
                        descriptionState, noticeState, false
                    )
                }
                else -> null
            }
            ItemDescriptionBar(
                item, pal, m, { desc = null },
                Modifier.align(Alignment.BottomCenter).onSizeChanged { descHeight = with(density) { it.height.toDp() } },
                isFavorite, onFavorite, copied, badge, onUse, onGive, pcAction, onItemColor, selectedRequester
            )
        }
    }
}
