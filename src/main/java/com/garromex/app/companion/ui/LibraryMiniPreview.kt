/*
 * Shows a scaled-down, inert copy of the library screen by composing the real LibraryScreen with
 * fixed sample games. The screen is laid out at full page size, then shrunk by one uniform factor
 * so it fits the available space with a margin. The presentation, including per-view counts, is
 * built from the sample lists and rebuilt only when the layout changes. Every action, click and
 * showcase callback is a no-op, and a transparent box drawn last covers the whole area so taps
 * never reach the screen.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibraryActions
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.data.RomCategory

/** A non-interactive mini render of the library. It instantiates the real
 *  [LibraryScreen] on a fixed [PAGE_W]×[PAGE_H] page and draws it uniformly
 *  scaled down into whatever space it is given, keeping [MARGIN] clear on
 *  every side. */
@Composable
fun LibraryMiniPreview(layout: LibraryLayout, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        // Fills the whole area, including the strips left around the scaled page when its aspect
        // ratio differs from the space given.
        AppBackdrop()
        // The smaller ratio wins so the page keeps its aspect ratio. For example, 400×300 dp gives
        // (400−32)/960≈0.383 and (300−32)/540≈0.496, so the page becomes about 368×207 dp.
        val scale = minOf((maxWidth.value - 2 * MARGIN) / PAGE_W, (maxHeight.value - 2 * MARGIN) / PAGE_H)
        val bezel = OptionColors.headerFill
        Box(Modifier
            .requiredSize((PAGE_W * scale).dp, (PAGE_H * scale).dp)
            .drawWithContent {
                // The content is drawn first and the stroke after, so the bezel lies on top of the
                // page. Because the clip comes later in the chain, it trims only the content and
                // the stroke stays whole.
                drawContent()
                drawRoundRect(
                    color = bezel, cornerRadius = CornerRadius(6.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
            .clip(RoundedCornerShape(6.dp))) {
        // Laid out at the full page size so the screen measures as it would normally. The
        // unbounded wrap lets it exceed the smaller parent, and the graphics layer then shrinks
        // only its drawing.
        Box(Modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize(PAGE_W.dp, PAGE_H.dp)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                // Scaling from the top-left corner lines the shrunken page up with the parent's
                // top-left corner; scaling from the default centre would shift it away.
                transformOrigin = TransformOrigin(0f, 0f)
            }
        ) {
        AppBackdrop(true)
        val metrics = rememberGbaTextMetrics()
        val serif = rememberGbaTextMetrics(1f)
        // Keyed on layout, so switching between grid and list rebuilds the state.
        val presentation = remember(layout) {
            // Per-view game counts for the sidebar, computed from the sample games.
            LibraryPresentation(
                games = GAMES,
                grid = layout == LibraryLayout.GRID,
                section = LibrarySection.GAMES,
                views = VIEWS,
                view = LibraryView.ALL,
                counts = VIEWS.associateWith { v ->
                    GAMES.count { (g, p) ->
                        when (v) {
                            // With the sample games, favourites count 1 and recent counts 3,
                            // because recent is taken to mean having a save.
                            LibraryView.FAVORITES -> g.favorite
                            LibraryView.RECENT -> g.hasSave
                            else -> v.platform == null || p == v.platform
                        }
                    }
                },
                hasCatalog = true,
                query = "",
                emptyText = "",
                layout = layout,
            )
        }
        // Has no key, so it is built once and kept for the life of the composition.
        val showcase = remember {
            // Static showcase: no art is loaded and nothing reacts.
            LibraryShowcase<Pair<LibraryGame, RomCategory>>(
                game = { it.first }, shape = { it.second },
                cover = { null },
                facts = { listOf(it.second.label) }, play = {},
            ) { _, _, _ -> }
        }
        // The embedded screen runs in key-driven mode.
        CompositionLocalProvider(LocalKeyDriven provides true) {
            LibraryScreen(
                state = presentation,
                actions = NO_ACTIONS,
                m = metrics,
                small = serif,
                key = { it.first.id },
                showcase = showcase,
            ) { (game, platform), _ ->
                val cover: @Composable (Modifier) -> Unit = { m ->
                    LibraryCover(null, platform, metrics, m)
                }
                // The grid flag in the presentation picks the tile or row form; both get empty
                // click handlers.
                if (presentation.grid) LibraryRomTile(
                    game, metrics, serif,
                    onClick = {}, cover = cover,
                ) {}
                else LibraryRomRow(
                    game, metrics, serif,
                    onClick = {}, cover = cover,
                ) {}
            }
        }
        }
        }
        // One click absorber over the whole area keeps taps from reaching the preview.
        val lampState = remember { MutableInteractionSource() }
        // Placed last in the outer box so it sits above the page. A null indication means taps
        // show no ripple.
        Box(Modifier.fillMaxSize().clickable(interactionSource = lampState, indication = null) {})
    }
}

private const val MARGIN = 16f // dp — keeps the scaled page inside the available space.
// The fixed page the preview is laid out on before scaling.
private const val PAGE_W = 960f
/**
 * Together with PAGE_W, this gives a 16:9 page.
 */
private const val PAGE_H = 540f
private val VIEWS = listOf(
    LibraryView.ALL, LibraryView.FAVORITES, LibraryView.RECENT,
    LibraryView.GBA, LibraryView.DS,
)
/**
 * Nine empty lambdas, so any action the screen fires does nothing.
 */
private val NO_ACTIONS = LibraryActions(
    {}, {}, {}, {}, {},
    {}, {}, {}, {},
)
// Sample games shown in the preview, each with its platform.
private val GAMES = listOf(
    LibraryGame("daisy-quest", "Daisy Quest", favorite = true,
        hasSave = true) to RomCategory.GBA,
    LibraryGame("emberpup-red", "Emberpup Red", hasSave = true) to RomCategory.GBA,
    LibraryGame("bubblefin-blue", "Bubblefin Blue") to RomCategory.NDS,
    LibraryGame("voltmouse-gold", "Voltmouse Gold", hasSave = true) to RomCategory.GBC,
    LibraryGame("pebblon-crystal", "Pebblon Crystal") to RomCategory.GB,
    LibraryGame("wisplet-night", "Wisplet Night") to RomCategory.NDS,
)
