package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.theme.FontChoice

// Registers the overlay's focus target while the effect is active.
private fun optionOverlayStartEffect(
  starts: FocusStarts,
  start: OverlayStart,
  scope: DisposableEffectScope,
): DisposableEffectResult = with(scope) {
    // Read lazily, so a preferred target set after registration is still picked up. The same
    // lambda instance is what onDispose removes.
    val target: () -> FocusRequester? = { start.preferred ?: start.first }
    starts.entries.add(target)
    onDispose { starts.entries.remove(target) }
}

/** Inside an overlay stack, moves focus to the page's preferred (or first) target after the first frame. */
@Composable
fun OverlayPage(key: Any?, content: @Composable () -> Unit) {
    val stack = LocalOverlayStack.current
    // A new key gives a fresh OverlayStart and relaunches the focus effect.
    val start = remember(key) { OverlayStart() }
    if (stack != null) {
        LaunchedEffect(start) {
            // Waits one frame so the page's content has composed and set its preferred or first
            // requester before focus is requested.
            withFrameNanos {}
            (start.preferred ?: start.first)?.let { runCatching { it.requestFocus() } }
        }
    }
    // Outside an overlay stack, children get null here and nothing is registered.
    CompositionLocalProvider(
        LocalOverlayStart provides if (stack == null) null else start,
    ) { content() }
}

@Composable
fun <T> OptionSelector(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    m: GbaTextMetrics,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
    subtitleOf: (T) -> String? = { null },
    hint: String? = null,
    isEnabled: (T) -> Boolean = { true },
    detailOf: (T) -> String? = { null },
    fontOf: (T) -> FontChoice? = { null },
    contentOf: (T) -> (@Composable () -> Unit)? = { null },
    initialIndex: Int? = null,
) {
    val overlayMetrics = rememberGbaTextMetrics(1f)
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            GbaText(title, color = GbaBlack, style = GbaRendererDefaults.drawingTitle(overlayMetrics), textAlign = TextAlign.Center, metrics = overlayMetrics, modifier = Modifier.fillMaxWidth())
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex ?: 0)
            val first = runCatching { listState.firstVisibleItemIndex }.getOrDefault(0)
            // Before the first layout, no items are visible, so last falls back to first.
            val last = runCatching {
                listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: first
            }.getOrDefault(first)
            val firstHintIndex = options.indexOfFirst { option ->
                !detailOf(option).isNullOrBlank() || !fontOf(option)?.sample.isNullOrBlank()
            }
            // The hint shows above the list only when the first row with a detail or font sample
            // is scrolled out of view; otherwise that row carries it as a tooltip. With no such
            // row, the index is -1, so the hint always shows.
            if (hint != null && firstHintIndex !in first..last) {
                GbaText(hint, color = GbaBlack, style = GbaRendererDefaults.body(overlayMetrics), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (GbaRendererDefaults.bodyLineHeight * 7f + 18.dp) * maxOf(
                        optionOverlayDensityScale,
                        1f,
                    )),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(options) { index, option ->
                    GbaMenuRow(
                        symbol = if (option == selected) "●" else "○",
                        label = label(option),
                        selected = option == selected,
                        accent = GbaBlack,
                        onClick = { onPick(option); onDismiss() },
                        enabled = isEnabled(option),
                        subtitle = subtitleOf(option),
                        textMetrics = overlayMetrics,
                        detail = detailOf(option),
                        font = fontOf(option),
                        content = contentOf(option),
                        tooltip = hint?.takeIf { index == firstHintIndex },
                    )
                }
            }
        }
    }
}
