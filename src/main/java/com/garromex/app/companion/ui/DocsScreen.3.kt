package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

import com.garromex.app.DocsApi
import com.garromex.app.DocsSearch
import com.garromex.app.companion.i18n.tr

import kotlin.ranges.IntRange

/** The body of the manual list — the search results, or every section and page. */
@Composable
private fun DocsBody(searching: Boolean, query: String, manual: DocsApi.Manual, gba: GbaTextMetrics, gbaSmall: GbaTextMetrics, state: DocsUiState) {
    // A search with an empty query falls through to the full contents.
    if (searching && query.isNotEmpty()) {
        // Results are recomputed only when the manual or query changes, capped at 20; with no
        // search index the list is empty and the no-match row shows.
        val results = remember(manual, query) {
            state.searchIndex()?.search(query, 20) ?: emptyList()
        }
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
            // Lazy keys must be unique, so two hits with the same page and anchor would collide.
            itemsIndexed(results, key = { _, hit -> "${hit.page}#${hit.anchor}" }) { index, hit ->
                val count = results.size
                // A hit under a heading shows its page; a page-level hit shows the page's section.
                val location = if (hit.heading != null) hit.pageTitle else {
                    val docPage = manual.page(hit.page)
                    manual.section(docPage?.section.orEmpty())?.title.orEmpty()
                }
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
        // The contents list keeps its scroll position in the shared state, so leaving a search
        // returns to where the reader was.
        LazyColumn(modifier = Modifier.fillMaxSize(), state = state.contents) {
            for (section in manual.sections) {
                // The "s:" prefix keeps section keys apart from page slug keys in the same list.
                item(key = "s:${section.id}") {
                    GbaText(
                        section.title.uppercase(),
                        OptionColors.groupTitleText, OptionColors.groupTitleShadow, gba,
                        Modifier.padding(start = gba.u * 8, top = gba.u * 8, end = gba.u * 8, bottom = gba.u * 2),
                    )
                }
                // Slugs the manual cannot resolve are dropped.
                val pages = section.pages.mapNotNull { manual.page(it) }
                itemsIndexed(pages, key = { _, page -> page.slug }) { index, page ->
                    DocsRow(
                        null,
                        page.title,
                        AnnotatedString(page.summary),
                        gba, gbaSmall,
                        index < section.pages.lastIndex,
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
    append(text)
    for (range in marks) {
        // Ranges outside the text are dropped rather than passed on, since addStyle would reject
        // them.
        if (range.first >= 0 && range.last < text.length) {
            // IntRange is inclusive but addStyle takes an exclusive end, so 2..4 styles characters
            // 2, 3 and 4 and passes 5 as the end.
            addStyle(SpanStyle(background = OptionColors.readingMark), range.first, range.last + 1)
        }
    }
}
