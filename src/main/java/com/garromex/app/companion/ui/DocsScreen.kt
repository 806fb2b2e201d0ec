/*
 * Renders the in-app manual in the option-menu style: DocsReader starts a one-time load through
 * loadDocs, then shows a loading or offline window, the contents list with optional search, or a
 * single page. Navigation goes through the shared DocsUiState: contents rows, search hits, footer
 * links and in-text links call its open method or set its anchor, and the reader redraws from the
 * page and anchor it holds. A page is a lazy list made of a header item, one item per block drawn
 * recursively by DocBlock, and a footer with previous and next links. Paragraph text is an
 * annotated string whose link annotations carry span indices, so a tap maps back to its source
 * span. Images are keyed by source and version and seeded from the shared LRU cache, so a page
 * that is opened again can show them at once.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.garromex.app.DocsApi
import com.garromex.app.DocsSearch
import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.ranges.IntRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val LINK = "link"

/**
 * Maps a note block's kind to its tag label; DocBlock falls back to the "note" entry for any other
 * kind, so getValue there cannot miss while that key stays in this map.
 */
private val NOTE_TAGS = mapOf(
    "tip" to tk("TIP"),
    "note" to tk("NOTE"),
    "warning" to tk("HEADS UP"),
)

/** Image cache shared by the reader, holding at most 12 entries. */
internal val imageCache = LockedLru<String, ImageBitmap>(12)


/**
 * The in-app manual.
 *
 * Starts loading the manual once, then shows the contents, the open page, or a
 * loading / retry message while no manual is available.
 */
@Composable
fun DocsReader(
    state: DocsUiState,
    metrics: GbaTextMetrics,
    source: DocsSource,
    modifier: Modifier = Modifier,
    // Passed on to the contents view.
    compact: Boolean = true,
    // Passed on to the page view.
    onLink: ((String) -> Unit)? = null,
) {
    // Loads run in this composition-bound scope rather than the effect's own coroutine, so the
    // retry button below can start one the same way; they are cancelled when the reader leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, this runs each time the reader enters composition; the started flag lives in
    // the passed state, so a reader removed and shown again with the same state does not load
    // twice.
    LaunchedEffect(Unit) {
        if (!state.started) {
            state.started = true
            loadDocs(state, scope, source)
        }
    }

    Column(
        modifier.fillMaxSize(),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // Reading both values here lets the when below choose on each recomposition; a page slug
        // the manual lacks gives current null, so the contents show instead of an empty page.
        val manual = state.manual
        val page = state.page
        // The open page, if the manual is loaded and has it.
        val current = if (page != null && manual != null) manual.page(page) else null
        when {
            manual == null -> OptionListWindow(metrics, Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxWidth().padding(metrics.u * 8),
                    Arrangement.spacedBy(metrics.u * 6),
                    Alignment.Start,
                ) {
                    // Only LOADING shows the loading text; any other status without a manual, such
                    // as OFFLINE or READY after an unchanged refresh with no kept copy, gets the
                    // message and retry button.
                    if (state.status == DocsUiState.Status.LOADING) {
                        GbaText(tr("LOADING THE MANUAL…"), OptionColors.label, OptionColors.labelShadow, metrics)
                    } else {
                        Text(
                            tr(
                                "The manual comes from garromex.com and is kept for reading offline. " +
                                    "Connect to the internet once to get it.",
                            ),
                            color = OptionColors.label,
                            style = readingStyle(metrics),
                        )
                        // Retry goes through the same path as the first load, so it sets LOADING
                        // again and tries the kept copy before refreshing.
                        OptionButton(tr("RETRY"), metrics, onClick = {
                            loadDocs(state, scope, source)
                        })
                    }
                }
            }

            // An open page whose slug resolves wins over the contents; otherwise compact becomes
            // the contents view's showSearch flag, so with compact false no search field or
            // results appear.
            current != null -> DocsPage(state, manual, current, metrics, source, onLink)

            else -> DocsContents(state, manual, metrics, compact)
        }
    }
}

/**
 * Default scale of reading text relative to the metrics font size; Paragraph's own default of 0.62
 * matches it.
 */
private const val DocsLabelScale = 0.62f

/**
 * Line height as a multiple of the already scaled font size.
 */
private const val ReadingLineHeight = 1.5f

/**
 * Loads the manual: the kept copy is shown first (if there is one), then a refresh runs on the IO
 * dispatcher and replaces it when it comes back updated.
 */
private fun loadDocs(state: DocsUiState, scope: CoroutineScope, source: DocsSource) {
    // LOADING is set at once, even when a manual is already shown; it is put back to READY before
    // the refresh whenever any manual is on hand.
    state.status = DocsUiState.Status.LOADING
    scope.launch {
        // A manual already in state wins over the disk copy, so a retry or later load skips
        // reading the cache.
        val kept = state.manual ?: withContext(Dispatchers.IO) { source.cached() }
        // The kept copy is installed only when nothing is shown yet; state.search is reset with
        // every manual swap, here and after an update.
        if (kept != null && state.manual == null) {
            state.manual = kept
            state.search = null
        }
        // With any manual on hand the reader leaves the loading message before the network call,
        // so a slow refresh does not hold back reading.
        if (kept != null) {
            state.status = DocsUiState.Status.READY
        }
        // The refresh runs even when a kept copy was found; its result decides whether that copy
        // is replaced.
        val r = withContext(Dispatchers.IO) { source.refresh() }
        when (r) {
            is DocsApi.Refresh.Updated -> {
                state.manual = r.manual
                state.search = null
                state.status = DocsUiState.Status.READY
            }
            // Unchanged sets READY even when no manual exists, which sends the reader to the retry
            // message rather than the loading text.
            DocsApi.Refresh.Unchanged -> state.status = DocsUiState.Status.READY
            // A failed refresh only matters when there is nothing to show.
            is DocsApi.Refresh.Failed -> if (state.manual == null) {
                state.status = DocsUiState.Status.OFFLINE
            }
        }
    }
}

@Composable
private fun readingStyle(metrics: GbaTextMetrics, scale: Float = DocsLabelScale): TextStyle {
    // Scales the metrics font size and takes the reading family from FontSource; a size of 20 at
    // the default 0.62 gives 12.4, with a line height of 18.6.
    val fontSize = metrics.fontSize * scale
    val family = FontSource.get().reading()
    val lineHeight = fontSize * ReadingLineHeight
    return TextStyle(
        color = OptionColors.readingText,
        fontSize = fontSize,
        fontFamily = family,
        lineHeight = lineHeight,
    )
}

@Composable
private fun DocsContents(state: DocsUiState, manual: DocsApi.Manual, metrics: GbaTextMetrics, showSearch: Boolean) {
    // Metrics at scale 1, used for the small value line above each row's label.
    val small = rememberGbaTextMetrics(1.0f)
    Column(Modifier.fillMaxSize()) {
        if (showSearch) {
            OptionTextField(
                state.query,
                { state.query = it },
                metrics,
                Modifier.fillMaxWidth(),
                tr("SEARCH THE MANUAL (e.g. FAST-FORWARD)"),
            )
            Spacer(Modifier.height(metrics.u * 4))
        }
        // Trimming means a query of only spaces shows the full contents instead of an empty
        // search.
        val query = state.query.trim()
        OptionListWindow(
            metrics,
            Modifier.fillMaxWidth().weight(1f),
            OptionColors.readingPaper,
        ) {
            // When showSearch is false, DocsBody gets searching false and lists the contents even
            // if state.query still holds text.
            DocsBody(showSearch, query, manual, metrics, small, state)
        }
    }
}

/** The body of the manual list — the search results, or every section and page. */
@Composable
private fun DocsBody(searching: Boolean, query: String, manual: DocsApi.Manual, gba: GbaTextMetrics, gbaSmall: GbaTextMetrics, state: DocsUiState) {
    if (searching && query.isNotEmpty()) {
        // Results are cached per manual and query and capped at 20; a missing search index gives
        // an empty list and so the nothing-matches row.
        val results = remember(manual, query) {
            state.searchIndex()?.search(query, 20) ?: emptyList()
        }
        // The results list scrolls on a state remembered here, while the full contents use
        // state.contents held in the shared state.
        val listState = rememberLazyListState()
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            if (results.isEmpty()) {
                item {
                    GbaText(
                        tr("NOTHING MATCHES \"{0}\"", query),
                        OptionColors.muted, OptionColors.mutedShadow, gba,
                        Modifier.padding(gba.u * 8),
                    )
                }
            }
            // Keys join page and anchor, e.g. page "saves" with anchor "slots" gives
            // "saves#slots"; a null anchor prints as "null".
            itemsIndexed(results, key = { _, hit -> "${hit.page}#${hit.anchor}" }) { index, hit ->
                val count = results.size
                // A hit under a heading shows its page; a page-level hit shows the page's section.
                val location = if (hit.heading != null) hit.pageTitle else {
                    // For a page-level hit the value line is the section's title; a missing page
                    // or section yields an empty string, which DocsRow then leaves out.
                    val docPage = manual.page(hit.page)
                    manual.section(docPage?.section.orEmpty())?.title.orEmpty()
                }
                // Search rows show the matched heading, or else the page title, with the snippet's
                // match ranges highlighted; every row but the last draws a divider.
                DocsRow(
                    location.uppercase(),
                    hit.heading ?: hit.pageTitle,
                    marked(hit.snippet, hit.marks),
                    gba, gbaSmall,
                    index < count - 1,
                ) { open(state, hit) }
            }
        }
    } else {
        // The contents list emits one header item per section, followed by that section's pages.
        LazyColumn(modifier = Modifier.fillMaxSize(), state = state.contents) {
            for (section in manual.sections) {
                item(key = "s:${section.id}") {
                    GbaText(
                        section.title.uppercase(),
                        OptionColors.groupTitleText, OptionColors.groupTitleShadow, gba,
                        Modifier.padding(start = gba.u * 8, top = gba.u * 8, end = gba.u * 8, bottom = gba.u * 2),
                    )
                }
                // Slugs the manual cannot resolve are dropped, so the divider test below uses the
                // filtered list's last index.
                val pages = section.pages.mapNotNull { manual.page(it) }
                // Pages are keyed by slug; a divider goes under each page except the last of its
                // section.
                itemsIndexed(pages, key = { _, page -> page.slug }) { index, page ->
                    DocsRow(
                        null,
                        page.title,
                        AnnotatedString(page.summary),
                        gba, gbaSmall,
                        index < pages.lastIndex,
                    ) { open(state, page) }
                }
            }
        }
    }
}

/** Open a search hit, landing on the matched section when there is one. */
private fun open(state: DocsUiState, hit: DocsSearch.Hit) = state.open(hit.page, hit.anchor)

/** Open a manual page at the top. */
private fun open(state: DocsUiState, page: DocsApi.Page) = state.open(page.slug)

/**
 * Highlight [marks] (character ranges) in [text]; ranges that start before the text or end
 * past it are skipped.
 */
private fun marked(text: String, marks: List<IntRange>): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so the styles can address it by character offset.
    append(text)
    for (range in marks) {
        // IntRange is inclusive while addStyle takes an exclusive end, so 3..5 styles offsets 3 to
        // 5 through addStyle(3, 6); a range ending at or past the length is dropped whole rather
        // than clipped.
        if (range.first >= 0 && range.last < text.length) {
            addStyle(SpanStyle(background = OptionColors.readingMark), range.first, range.last + 1)
        }
    }
}

/** GBA text rows: value (optional), label, and a dim reading line. */
@Composable
private fun DocsRow(
    value: String?,
    label: String,
    reading: AnnotatedString,
    labelMetrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
    divider: Boolean,
    onClick: () -> Unit,
) {
    // All spacing in the row is in multiples of the label metrics' unit.
    val unit = labelMetrics.u
    // The divider is drawn behind before padding is applied, so it and the click area span the
    // full row, padding included.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .soundClickable(onClick = onClick)
                .then(if (divider) Modifier.drawRowDividerBehind(labelMetrics) else Modifier)
                .padding(horizontal = unit * 8, vertical = unit * 5),
        verticalArrangement = Arrangement.spacedBy(unit * 2),
    ) {
        // A null or empty value, as from a page-level hit without a section, leaves out the value
        // line entirely.
        if (!value.isNullOrEmpty()) {
            GbaText(value, OptionColors.value, OptionColors.valueShadow, valueMetrics)
        }
        GbaText(label, OptionColors.label, OptionColors.labelShadow, labelMetrics, maxLines = 2)
        // Contents rows with an empty summary and hits with an empty snippet get no reading line.
        if (reading.isNotEmpty()) {
            Text(
                text = reading,
                color = OptionColors.readingMuted,
                maxLines = 3,
                style = readingStyle(labelMetrics, 0.56f),
            )
        }
    }
}

/**
 * The draw scope supplies the density, so toPx can turn one unit and four units into pixels here.
 */
private fun Modifier.drawRowDividerBehind(metrics: GbaTextMetrics): Modifier =
    drawBehind {
        drawRowDivider(
            OptionColors.divider,
            metrics.u.toPx(),
            4 * metrics.u.toPx(),
        )
    }

/// A docs page in a reading-paper option window. Links inside the text: same-page heading anchors
/// scroll in place, links to other pages open that page at their anchor, and external URLs go to
/// [onExternalLink].
@Composable
private fun DocsPage(
    state: DocsUiState,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    metrics: GbaTextMetrics,
    source: DocsSource,
    onExternalLink: ((String) -> Unit)?,
) {
    // Keyed on the slug, so opening another page gets a fresh list state and starts at the top.
    val listState = remember(page.slug) { LazyListState() }
    val chrome = rememberGbaTextMetrics(1f)
    // Reruns when the page or the requested anchor changes. Item 0 of the list is the page header,
    // so block i sits at item i + 1: a heading at block 3 scrolls to item 4.
    LaunchedEffect(page.slug, state.anchor) {
        val anchor = state.anchor ?: return@LaunchedEffect
        val index = page.blocks.indexOfFirst { it is DocsApi.Block.Heading && it.id == anchor }
        if (index >= 0) listState.scrollToItem(index + 1)
        // The anchor is cleared whether or not a heading matched, so tapping the same anchor again
        // sets it anew and retriggers the effect; the rerun caused by clearing returns early on
        // null.
        state.anchor = null
    }
    // Checks run in order: a same-page link with an anchor only scrolls; any other page link,
    // including a same-page one without an anchor, goes through state.open; an external href goes
    // to the handler and is dropped when there is none.
    val onSpanClick: (DocsApi.Span) -> Unit =
        remember(state, page, onExternalLink) {
            { span ->
                when {
                    span.page == page.slug && span.anchor != null -> state.anchor = span.anchor
                    span.page != null -> state.open(span.page, span.anchor)
                    span.href != null -> onExternalLink?.invoke(span.href)
                }
            }
        }
    OptionListWindow(
        metrics = metrics,
        modifier = Modifier.fillMaxSize(),
        fill = OptionColors.readingPaper,
    ) {
        DocsPageContent(listState, metrics, manual, page, chrome, source, onSpanClick, onExternalLink, state)
    }
}

/**
 * Widest the reading column may grow; on wider screens the page is centered instead.
 */

@Composable
private fun DocsPageContent(
    listState: LazyListState,
    metrics: GbaTextMetrics,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    headingMetrics: GbaTextMetrics,
    source: DocsSource,
    onSelect: (DocsApi.Span) -> Unit,
    onHold: ((String) -> Unit)?,
    uiState: DocsUiState,
) {
    // The column caps itself at [DOCS_MAX_WIDTH] and sits top-center in the full-size box.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth lets the list fill the box up to DOCS_MAX_WIDTH; past that
        // the box's TopCenter alignment centres it.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = DOCS_MAX_WIDTH)
                .fillMaxWidth(),
        ) {
        // Header: optional section name, page title and summary.
        item(key = "head") {
            Column(
                modifier = Modifier.padding(
                    start = metrics.u * 8, top = metrics.u * 6,
                    end = metrics.u * 8, bottom = metrics.u * 2,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The section's name, in caps, above the page title; skipped when the
                // page has no section.
                val sectionTitle = manual.section(page.section)?.title
                if (sectionTitle != null) {
                    GbaText(
                        sectionTitle.uppercase(),
                        OptionColors.value, OptionColors.valueShadow,
                        headingMetrics,
                    )
                    Spacer(Modifier.height(metrics.u * 3))
                }
                GbaText(
                    page.title,
                    OptionColors.label, OptionColors.labelShadow,
                    metrics,
                    maxLines = 3,
                )
                Spacer(Modifier.height(metrics.u * 3))
                Text(
                    page.summary, color = OptionColors.readingMuted,
                    style = readingStyle(metrics),
                )
            }
        }

        // Blocks are keyed by their index; these Int keys cannot clash with the string keys of the
        // head and foot items.
        page.blocks.forEachIndexed { index, block ->
            item(key = index) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.padding(horizontal = metrics.u * 8),
                ) {
                    // The last argument only says whether an external-link handler exists;
                    // Paragraph uses it to decide whether href links are styled and tappable.
                    DocBlock(
                        block, manual, metrics, headingMetrics, source, onSelect,
                        onHold != null,
                    )
                }
            }
        }

        item(key = "foot") { PageFoot(uiState, manual, page, metrics, headingMetrics) }
        }
    }
}

/** ページ末尾の区切り線と、前後ページへ移る戻る／次へのリンク。 */
@Composable
private fun PageFoot(
    state: DocsUiState,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    metrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
) {
    // When a neighbour is null its half becomes a weighted spacer, so a lone next link still sits
    // in the right half and a lone previous link in the left.
    val previous = manual.previous(page.slug)
    val next = manual.next(page.slug)

    Column(
        modifier = Modifier.padding(metrics.u * 8f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Separator(metrics, Modifier.fillMaxWidth())
        Spacer(Modifier.height(metrics.u * 8f))
        // IntrinsicSize.Min: 両リンクの高さを高い方に揃える。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(metrics.u * 8f),
            verticalAlignment = Alignment.Top,
        ) {
            if (previous != null) {
                FootLink(
                    value = tr("PREVIOUS"),
                    label = previous.title,
                    metrics = metrics,
                    valueMetrics = valueMetrics,
                    modifier = Modifier.weight(1f),
                    onClick = { state.open(previous.slug) },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            if (next != null) {
                FootLink(
                    value = tr("NEXT"),
                    label = next.title,
                    metrics = metrics,
                    valueMetrics = valueMetrics,
                    modifier = Modifier.weight(1f),
                    alignEnd = true,
                    onClick = { state.open(next.slug) },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FootLink(
    value: String,
    label: String,
    metrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
    modifier: Modifier,
    alignEnd: Boolean = false,
    onClick: () -> Unit,
) {
    // fillMaxHeight takes the height the parent Row fixes through IntrinsicSize.Min, so both links
    // match the taller one. The window is drawn before padding, so the frame and click area
    // include the padding; alignEnd right-aligns the next link's text.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .drawWindow(metrics)
            .soundClickable(onClick = onClick)
            .padding(horizontal = metrics.u * 8f, vertical = metrics.u * 5f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        GbaText(
            text = value,
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = valueMetrics,
        )
        Spacer(Modifier.height(metrics.u * 2f))
        GbaText(
            text = label,
            color = OptionColors.label,
            shadow = OptionColors.labelShadow,
            metrics = metrics,
            maxLines = 2,
        )
    }
}

/**
 * The frame's layers and its three-unit corner radius scale with the unit, converted to pixels
 * inside the draw scope.
 */
private fun Modifier.drawWindow(m: GbaTextMetrics): Modifier = drawBehind {
    drawLayeredBox(
        layers = OptionColors.titleLayers.inPx(m.u.toPx()),
        fill = OptionColors.titleFill,
        radius = 3f * m.u.toPx(),
    )
}

@Composable
private fun DocBlock(
    block: DocsApi.Block,
    manual: DocsApi.Manual,
    metrics: GbaTextMetrics,
    altMetrics: GbaTextMetrics,
    source: DocsSource,
    onLink: (DocsApi.Span) -> Unit,
    navEnabled: Boolean,
) {
    // Recurses for bullet items and note bodies, passing the same metrics, link handler and
    // navEnabled flag down every level.
    when (block) {
        is DocsApi.Block.Heading -> if (block.level == 2) {
            // Level-2 headings open a new part, with a rule above and the main metrics; every
            // other level uses the alternate metrics, smaller padding and no rule.
            Column(Modifier.fillMaxWidth().padding(top = metrics.u * 12, bottom = metrics.u * 4)) {
                Separator(metrics, Modifier.fillMaxWidth())
                Spacer(Modifier.height(metrics.u * 8))
                GbaText(
                    block.text, OptionColors.label, OptionColors.labelShadow, metrics,
                    maxLines = 3,
                )
            }
        } else {
            GbaText(
                block.text, OptionColors.label, OptionColors.labelShadow, altMetrics,
                modifier = Modifier.padding(top = metrics.u * 8, bottom = metrics.u * 2),
                maxLines = 3,
            )
        }
        is DocsApi.Block.Paragraph -> Paragraph(
            block.spans, metrics, onLink, navEnabled,
            modifier = Modifier.padding(vertical = metrics.u * 3),
        )
        is DocsApi.Block.Bullets -> Column(Modifier.padding(vertical = metrics.u * 2)) {
            // The bullet mark needs the item's line height in dp, taken from the same reading
            // style that item paragraphs use.
            val style = readingStyle(metrics)
            val lineHeight = with(LocalDensity.current) { style.lineHeight.toDp() }
            block.items.forEachIndexed { i, blocks ->
                Row(
                    Modifier.padding(vertical = metrics.u),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Ordered items get a 16-unit gutter, unordered ones 12. With a unit of 2 dp
                    // and a 15 dp line height the square's top padding is 6 + 7.5 − 2 = 11.5 dp,
                    // and its 4 dp height puts its centre at 13.5 dp, the middle of a first line
                    // that starts 6 dp down.
                    Box(
                        Modifier.width(if (block.ordered) metrics.u * 16 else metrics.u * 12),
                    ) {
                        // Numbers count from block.start, so a list starting at 3 reads 3., 4.,
                        // 5.; the three-unit top padding matches the vertical padding Paragraph
                        // blocks get.
                        if (block.ordered) {
                            Text(
                                "${block.start + i}.",
                                modifier = Modifier.padding(top = metrics.u * 3),
                                color = OptionColors.value,
                                style = style,
                            )
                        } else {
                            // Centers the square on the item's first text line.
                            Box(
                                Modifier
                                    .padding(top = metrics.u * 3 + lineHeight / 2 - metrics.u)
                                    .size(metrics.u * 2)
                                    .background(OptionColors.value),
                            )
                        }
                    }
                    // Each item holds its own list of blocks, drawn recursively in the remaining
                    // width.
                    Column(Modifier.weight(1f)) {
                        blocks.forEach {
                            DocBlock(it, manual, metrics, altMetrics, source, onLink, navEnabled)
                        }
                    }
                }
            }
        }
        is DocsApi.Block.Image -> DocImage(block, manual, metrics, altMetrics, source)
        is DocsApi.Block.Note -> Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = metrics.u * 4)
                .height(IntrinsicSize.Min)
                .background(OptionColors.noteFill(block.kind)),
            verticalAlignment = Alignment.Top,
        ) {
            // IntrinsicSize.Min on the row lets this bar fill the height of the note's content;
            // the bar and the fill colours both depend on block.kind.
            Box(
                Modifier
                    .width(metrics.u * 2)
                    .fillMaxHeight()
                    .background(OptionColors.noteBar(block.kind)),
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(
                        start = metrics.u * 6,
                        end = metrics.u * 6,
                        top = metrics.u * 4,
                        bottom = metrics.u * 4,
                    ),
            ) {
                // Kinds missing from NOTE_TAGS fall back to the note tag.
                GbaText(
                    tr(NOTE_TAGS[block.kind] ?: NOTE_TAGS.getValue("note")),
                    OptionColors.muted, OptionColors.mutedShadow, altMetrics,
                )
                block.blocks.forEach {
                    DocBlock(it, manual, metrics, altMetrics, source, onLink, navEnabled)
                }
            }
        }
        is DocsApi.Block.Table -> DocTable(block, metrics, altMetrics, onLink, navEnabled)
        DocsApi.Block.Rule -> Separator(metrics, Modifier.fillMaxWidth().padding(vertical = metrics.u * 8))
    }
}

/**
 * Styled docs text: bold/italic, code spans in the pixel font at a slightly bigger size with a thin
 * space of air either side, underlined links. Annotations ride along so a tap maps back to the span.
 */
@Composable
private fun Paragraph(
    spans: List<DocsApi.Span>,
    metrics: GbaTextMetrics,
    onSpanClick: (DocsApi.Span) -> Unit,
    outsideLinks: Boolean,
    modifier: Modifier = Modifier,
    localScale: Float = 0.62f,
) {
    // The style is rebuilt on each recomposition, while the annotated text is remembered on spans,
    // OptionColors.dark and the pixel font.
    val style = readingStyle(metrics, localScale)
    val mono = pixelFontFamily()
    val theme = OptionColors.dark
    val annotated = remember(spans, theme, mono) { annotate(spans, mono, style.fontSize, outsideLinks) }
    // Text with no link annotation is drawn as plain Text, so it takes no taps.
    if (annotated.getStringAnnotations("link", 0, annotated.length).isEmpty()) {
        Text(annotated, modifier.fillMaxWidth(), style = style)
    } else {
        // A tap at an offset looks up the link annotation covering it and turns its item back into
        // an index into spans; taps on unlinked text do nothing.
        val onClick = remember(annotated, onSpanClick, spans) {
            { offset: Int ->
                annotated.getStringAnnotations("link", offset, offset).firstOrNull()
                    ?.let { onSpanClick(spans[it.item.toInt()]) }
                Unit
            }
        }
        ClickableText(annotated, modifier.fillMaxWidth(), style = style, onClick = onClick)
    }
}

private fun annotate(spans: List<DocsApi.Span>, pixel: FontFamily, size: TextUnit, outsideLinks: Boolean): AnnotatedString =
    buildAnnotatedString {
        spans.forEachIndexed { index, span ->
            val tappable = span.page != null || (span.href != null && outsideLinks)
            // Page links are always tappable, href links only when outsideLinks is set, so without
            // an external handler they look like plain text. Code spans are 1.3 times the
            // paragraph size, e.g. 12.4 becomes about 16.1, in the pixel font on the code
            // background.
            val style = SpanStyle(
                color = if (tappable) OptionColors.readingLink else Color.Unspecified,
                fontSize = if (span.code) size * 1.3f else TextUnit.Unspecified,
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                fontFamily = if (span.code) pixel else null,
                background = if (span.code) OptionColors.readingCode else Color.Unspecified,
                textDecoration = if (tappable) TextDecoration.Underline else null,
            )
            // The annotation item is the span's index, read back on tap.
            if (tappable) pushStringAnnotation("link", index.toString())
            withStyle(style) {
                // Thin spaces pad each code span and sit inside its annotation, so a linked code
                // span's tap area includes them; other text is appended as is.
                append(if (span.code) "\u2009${span.text}\u2009" else span.text)
            }
            // Popping right after the span keeps each annotation to exactly its own span's
            // characters.
            if (tappable) pop()
        }
    }

@Composable
private fun DocImage(block: DocsApi.Block.Image, manual: DocsApi.Manual, metrics: GbaTextMetrics, label: GbaTextMetrics, source: DocsSource) {
    // The version is part of the key, so a changed image under the same src is loaded fresh rather
    // than served from the cache.
    val key = "${block.src}@${block.version}"
    // Seed from the LRU cache so re-mounts don't flash the placeholder.
    val cached = imageCache[key]
    val bitmap by produceKeyedState<ImageBitmap?>(cached, key) {
        // A cached seed ends the producer at once; otherwise the load runs on IO, and a null
        // result keeps the alt-text placeholder.
        if (value != null) return@produceKeyedState
        value = withContext(Dispatchers.IO) { DocImageLoader.loadDocImage(source, manual, block, key) }
    }
    val img = bitmap
    // Without both dimensions the box falls back to 3:2; 320 × 240 gives about 1.33, so a 560 dp
    // wide box is 420 dp tall.
    val ratio = if (block.width > 0 && block.height > 0) (block.width.toFloat() / block.height) else 1.5f
    // Pictures fill the manual column width, capped at 560 dp.
    val imgMax = 560.dp
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = metrics.u * 5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Painting the frame colour, padding one unit, then painting the well leaves a one-unit
        // frame around the image area.
        Box(
            Modifier
                .widthIn(max = imgMax)
                .fillMaxWidth()
                .aspectRatio(ratio)
                // Frame: a dark-panel border around the image well.
                .background(OptionColors.frameDark)
                .padding(metrics.u)
                .background(OptionColors.imageWell),
            contentAlignment = Alignment.Center,
        ) {
            if (img != null) {
                Image(bitmap = img, contentDescription = block.alt, modifier = Modifier.fillMaxSize())
            } else {
                Text(
                    block.alt,
                    color = Color(0xFFB8B8C4),
                    style = readingStyle(metrics, 0.5f),
                    modifier = Modifier.padding(metrics.u * 8),
                )
            }
        }
        // The caption is capped at the image's maximum width so it lines up under it.
        block.caption?.let {
            Spacer(Modifier.height(metrics.u * 3))
            Text(
                it,
                color = OptionColors.readingMuted,
                style = readingStyle(metrics, 0.52f),
                modifier = Modifier.widthIn(max = imgMax),
            )
        }
    }
}

/**
 * Caps the page list in DocsPageContent; images inside it have their own 560 dp cap.
 */
val DOCS_MAX_WIDTH = 760.dp

// ----- Table -----

@Composable
private fun DocTable(
    table: DocsApi.Block.Table,
    m: GbaTextMetrics,
    bodyFa: GbaTextMetrics,
    uriHandler: (DocsApi.Span) -> Unit,
    hasAbsolute: Boolean,
) {
    // first column a touch narrower, the rest equal
    val weights = List(table.head.size) { i -> if (i == 0 && table.head.size > 1) 0.8f else 1.4f }
    // Weights follow the header's column count: three columns give 0.8, 1.4, 1.4, so the first
    // takes 0.8/3.6, about 22% of the row; a one-column table has 1.4 alone and fills it.
    Column(Modifier.fillMaxWidth().padding(vertical = m.u * 4f)) {
        // header row
        Row(
            Modifier.fillMaxWidth().background(OptionColors.readingCode)
                .padding(vertical = m.u * 3f),
            verticalAlignment = Alignment.Top,
        ) {
            // Header cells are flattened to plain text, dropping span styles and links, and
            // limited to two lines.
            table.head.forEachIndexed { i, cell ->
                GbaText(
                    cell.joinToString("") { it.text }, OptionColors.label, OptionColors.labelShadow,
                    bodyFa, Modifier.weight(weights[i]).padding(horizontal = m.u * 4f),
                    maxLines = 2,
                )
            }
        }
        // Each body row draws a divider behind it, the last row included.
        table.rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth()
                    .drawRowDividerBehind(m)
                    .padding(vertical = m.u * 3f),
                verticalAlignment = Alignment.Top,
            ) {
                // Body cells are full Paragraphs at the 0.56 scale, so their links work; cells
                // beyond the header's count get weight 1.
                row.forEachIndexed { i, cell ->
                    Paragraph(cell, m, uriHandler, hasAbsolute,
                        Modifier.weight(weights.getOrElse(i) { 1f }).padding(horizontal = m.u * 4f), 0.56f)
                }
            }
        }
    }
}

/** A one-unit rule in the menu's divider colour, between blocks of a window. */
@Composable
fun Separator(metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    // The rule is one unit tall and takes its width from the caller's modifier.
    Box(modifier.height(metrics.u).background(OptionColors.divider))
}
