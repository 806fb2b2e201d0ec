package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// Content of a rom tile: artwork with favorite/save marks and badges, then the title.
@Composable
private fun libraryRomTileContent(
    game: LibraryGame,
    metrics: GbaTextMetrics,
    highlight: Boolean,
    label: String,
    labelMetrics: GbaTextMetrics,
    artwork: @Composable (Modifier) -> Unit,
    favorite: Boolean,
    hasSave: Boolean,
    isNew: Boolean,
    marqueeState: MutableState<Boolean>
) {
    // Only these support levels get a badge; any other value gives null, so no support badge is
    // drawn.
    val slot = when (game.support) {
        LibrarySupport.BLOCKED -> tk("BLOCKED") to LibraryBadgeColors.blocked
        LibrarySupport.UNSUPPORTED -> tk("NOT SUPPORTED") to OptionColors.value
        LibrarySupport.PARTIAL -> tk("PARTIALLY SUPPORTED") to OptionColors.muted
        LibrarySupport.KIT -> tk("KIT") to LibraryBadgeColors.kit
        LibrarySupport.OFFICIAL_KIT -> tk("OFFICIAL KIT") to LibraryBadgeColors.kit
        else -> null
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(contentAlignment = Alignment.TopStart) {
            artwork(Modifier.fillMaxWidth())
            // The mark pill appears only when there is a favorite or a save, so tiles with neither
            // show no empty pill.
            if (favorite || hasSave) {
                // The modern view uses smooth corners; otherwise a pixel-style corner at half the
                // radius.
                val markShape: Shape = if (modernView) RoundedCornerShape(metrics.U * 4)
                    else PixelRoundedShape(metrics.U * 2)
                // Modifier order matters: the first padding insets the pill from the artwork edge,
                // the background then fills that area, and the second padding spaces the icons
                // inside the pill.
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(metrics.U * 3)
                        .background(OptionColors.titleFill.copy(alpha = 0.92f), markShape)
                        .padding(horizontal = metrics.U * 2.5f, vertical = metrics.U * 1.5f),
                    horizontalArrangement = Arrangement.spacedBy(metrics.U * 2),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (favorite) LibraryFavoriteStar(labelMetrics.lineHeight)
                    // Sized just under the label line height so it sits level with the star.
                    if (hasSave) Icon(LibraryIcons.save, tr("Save file exists"),
                        Modifier.size(labelMetrics.lineHeight * 0.95f), tint = OptionColors.label)
                }
            }
            val cloud = cloudTag(game.cloud)
            // The badge row is built only when at least one badge exists. Badges run left to right
            // as NEW, cloud, then support.
            if (isNew || slot != null || cloud != null) {
                Row(
                    Modifier.align(Alignment.BottomStart).padding(metrics.U * 3),
                    horizontalArrangement = Arrangement.spacedBy(metrics.U * 2),
                    verticalAlignment = Alignment.Top
                ) {
                    if (isNew) OptionBadge(tk("NEW"), metrics, color = OptionColors.newBadge)
                    cloud?.let { OptionBadge(it.first, metrics, color = it.second) }
                    slot?.let { OptionBadge(it.first, metrics, color = it.second) }
                }
            }
        }
        Spacer(Modifier.height(metrics.U * 3))
        // Scroll the title when highlighted or when the marquee state is set; never in Light mode.
        val marqueeOn = (highlight || marqueeState.value) && !LightCompanion.on
        // The marquee needs fillMaxWidth to cap the title at the tile width; otherwise there is no
        // overflow to scroll.
        GbaText(label, OptionColors.label, OptionColors.labelShadow, labelMetrics,
            if (marqueeOn) Modifier.fillMaxWidth().titleMarquee()
            else Modifier.fillMaxWidth())
    }
}

// Endless marquee that starts after a 1s delay
private fun Modifier.titleMarquee(): Modifier =
    this.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 1000)
