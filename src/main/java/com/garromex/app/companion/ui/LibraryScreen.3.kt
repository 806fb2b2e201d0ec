package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** Bundled icons for the library screen. */
private object LibraryIcons {
    /**
     * The viewport is 24×24 units drawn at 24dp, so one unit is one dp at default size. With
     * EvenOdd fill, the second subpath punches the folder's inner hole. Drop EvenOdd and the icon
     * becomes a solid block.
     */
    val folder = ImageVector.Builder("LibraryFolder", 24.dp, 24.dp, 24f, 24f).apply {
        path(
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(3f, 5f); horizontalLineTo(8.8f); lineTo(11f, 7.4f); horizontalLineTo(20f)
            verticalLineTo(18f); horizontalLineTo(3f); close()
            moveTo(4.2f, 9.6f); verticalLineTo(16.8f); horizontalLineTo(18.8f); verticalLineTo(9.6f); close()
        }
    }.build()

    val magnifier = ImageVector.Builder("LibrarySearch", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            // Two half-circle arcs of radius 5.8 run from (10, 4.2) to (10, 15.8) and back, giving
            // a circle centred at (10, 10). The inner circle, radius 3.9 from y 6.1, shares that
            // centre, so EvenOdd leaves a ring.
            moveTo(10f, 4.2f); arcToRelative(5.8f, 5.8f, 0f, true, true, 0f, 11.6f); arcToRelative(5.8f, 5.8f, 0f, true, true, 0f, -11.6f); close()
            moveTo(10f, 6.1f); arcToRelative(3.9f, 3.9f, 0f, true, false, 0f, 7.8f); arcToRelative(3.9f, 3.9f, 0f, true, false, 0f, -7.8f); close()
            moveTo(15.4f, 14.4f); lineTo(20.2f, 19.2f); lineTo(18.9f, 20.5f); lineTo(14.1f, 15.7f); close()
        }
    }.build()

    val sort = ImageVector.Builder("LibrarySort", 24.dp, 24.dp, 24f, 24f).apply {
        // Uses the default nonzero fill. That works because none of the subpaths overlap, so no
        // holes are wanted.
        path(fill = SolidColor(Color.Black)) {
            moveTo(5f, 3.5f); horizontalLineTo(7.2f); verticalLineTo(16f); lineTo(9.8f, 13.4f); lineTo(11.4f, 15f)
            lineTo(6.1f, 20.3f); lineTo(0.8f, 15f); lineTo(2.4f, 13.4f); lineTo(5f, 16f); verticalLineTo(3.5f); close()
            moveTo(11f, 5f); horizontalLineTo(23f); verticalLineTo(7f); horizontalLineTo(11f); close()
            moveTo(11f, 9f); horizontalLineTo(19f); verticalLineTo(11f); horizontalLineTo(11f); close()
            moveTo(11f, 13f); horizontalLineTo(15f); verticalLineTo(15f); horizontalLineTo(11f); close()
        }
    }.build()

    val filter = ImageVector.Builder("LibraryFilter", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(3f, 5f); horizontalLineTo(21f); lineTo(14.2f, 12.8f); verticalLineTo(19.2f); lineTo(9.8f, 21f); verticalLineTo(12.8f); close()
            moveTo(6.8f, 7.1f); lineTo(10.8f, 11.5f); verticalLineTo(18f); lineTo(13.2f, 16.9f); verticalLineTo(11.5f); lineTo(17.2f, 7.1f); close()
        }
    }.build()

    val save = ImageVector.Builder("LibrarySave", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(4f, 3f); horizontalLineTo(17.2f); lineTo(21f, 6.8f); verticalLineTo(21f); horizontalLineTo(4f); close()
            moveTo(6f, 5f); verticalLineTo(10f); horizontalLineTo(18f); verticalLineTo(5f); horizontalLineTo(17.2f); lineTo(18.2f, 6f)
            verticalLineTo(9.1f); horizontalLineTo(9f); verticalLineTo(6f); horizontalLineTo(6f); close()
            moveTo(7.2f, 12f); horizontalLineTo(16.8f); verticalLineTo(19f); horizontalLineTo(7.2f); close()
        }
    }.build()

    val clock = ImageVector.Builder("LibraryClock", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            // The outer circle has radius 8.8 and the inner one radius 6.9, both centred at (12,
            // 12). The hands sit inside the inner hole, so they are crossed once and stay filled.
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.8f, 7.2f); horizontalLineTo(13.2f); verticalLineTo(12.1f); lineTo(16.7f, 14.2f); lineTo(15.5f, 16.1f); lineTo(10.8f, 13.4f); close()
        }
    }.build()

    /**
     * Under EvenOdd the three nested rectangles alternate: the outer one fills, the middle one
     * cuts a hole, and the innermost one fills again inside that hole.
     */
    val rooms = ImageVector.Builder("LibraryRooms", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(2.5f, 5f); horizontalLineTo(21.5f); verticalLineTo(19f); horizontalLineTo(2.5f); close()
            moveTo(4.2f, 6.9f); verticalLineTo(17.1f); horizontalLineTo(19.8f); verticalLineTo(6.9f); close()
            moveTo(6.3f, 9f); horizontalLineTo(17.7f); verticalLineTo(15f); horizontalLineTo(6.3f); close()
        }
    }.build()

    /**
     * Bars stand on the baseline at y 18 without overlapping it, so nonzero fill is enough.
     * Heights are 9, 12 and 15.5.
     */
    val stats = ImageVector.Builder("LibraryStats", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(4f, 18f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close()
            moveTo(5f, 9f); horizontalLineTo(8f); verticalLineTo(18f); horizontalLineTo(5f); close()
            moveTo(10.5f, 6f); horizontalLineTo(13.5f); verticalLineTo(18f); horizontalLineTo(10.5f); close()
            moveTo(16f, 2.5f); horizontalLineTo(19f); verticalLineTo(18f); horizontalLineTo(16f); close()
        }
    }.build()

    val preferences = ImageVector.Builder("LibraryPreferences", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(11f, 2f); horizontalLineTo(13f); lineTo(13.5f, 4.1f); arcToRelative(7.8f, 7.8f, 0f, true, true, -3f, 0f); close()
            moveTo(5.8f, 5.2f); lineTo(8f, 6.4f); lineTo(6.4f, 8f); close()
            moveTo(18.2f, 5.2f); lineTo(16f, 6.4f); lineTo(17.6f, 8f); close()
            moveTo(4f, 11f); horizontalLineTo(7f); verticalLineTo(13f); horizontalLineTo(4f); close()
            moveTo(17f, 11f); horizontalLineTo(20f); verticalLineTo(13f); horizontalLineTo(17f); close()
            moveTo(6.4f, 16f); lineTo(8f, 17.6f); lineTo(5.8f, 18.8f); close()
            moveTo(17.6f, 16f); lineTo(16f, 17.6f); lineTo(18.2f, 18.8f); close()
            moveTo(9f, 18.3f); horizontalLineTo(15f); verticalLineTo(20f); horizontalLineTo(9f); close()
            // This circle lies inside the body, so EvenOdd cuts it out. The radius 3 circle on the
            // next line fills its centre again.
            moveTo(12f, 7.2f); arcToRelative(4.8f, 4.8f, 0f, true, true, 0f, 9.6f); arcToRelative(4.8f, 4.8f, 0f, true, true, 0f, -9.6f); close()
            moveTo(12f, 9f); arcToRelative(3f, 3f, 0f, true, false, 0f, 6f); arcToRelative(3f, 3f, 0f, true, false, 0f, -6f); close()
        }
    }.build()

    val selectionOff = ImageVector.Builder("LibrarySelectionOff", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            // A filled bar drawn inside the ring's hole.
            moveTo(6.2f, 10.9f); horizontalLineTo(17.8f); verticalLineTo(13.1f); horizontalLineTo(6.2f); close()
        }
    }.build()

    val selectionAll = ImageVector.Builder("LibrarySelectionAll", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.7f, 15.6f); lineTo(6.8f, 11.7f); lineTo(8.2f, 10.3f); lineTo(10.7f, 12.8f); lineTo(15.8f, 7.7f)
            lineTo(17.2f, 9.1f); close()
        }
    }.build()

    val selectionAllWithCheck = ImageVector.Builder("LibrarySelectionAllWithCheck", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.7f, 15.6f); lineTo(6.8f, 11.7f); lineTo(8.2f, 10.3f); lineTo(10.7f, 12.8f); lineTo(15.8f, 7.7f)
            lineTo(17.2f, 9.1f); close()
        }
    }.build()

    val selectionUnchecked = ImageVector.Builder("LibrarySelectionUnchecked", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
        }
    }.build()

    /** Small diamond glyph. */
    val platform = ImageVector.Builder("LibraryPlatform", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            // The diamond reaches 8.2 units from the centre (12, 12) along each axis.
            moveTo(12f, 3.8f); lineTo(20.2f, 12f); lineTo(12f, 20.2f); lineTo(3.8f, 12f); close()
        }
    }.build()
}

/** One library entry: leading art, the title with its status badges, an optional subtitle and trailing content. */
@Composable
private fun LibraryRomRow(
    game: LibraryGame,
    title: String,
    subtitle: String?,
    compact: Boolean,
    favorite: Boolean,
    hasSave: Boolean,
    playing: Boolean,
    isNew: Boolean,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    leading: @Composable (Modifier) -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the height is fixed (32dp compact, 56dp otherwise). Width is left to the leading
        // content.
        leading(Modifier.height(if (compact) 32.dp else 56.dp))
        // The gap scales with metrics.u: 4 units when compact, 6 otherwise.
        Spacer(Modifier.width(metrics.u * (if (compact) 4 else 6)))
        // weight(1f) gives this column only the width left after the leading art, the spacer and
        // trailing content are measured. This keeps trailing pinned at the row end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the width the badges leave over. Badges keep their natural size
                // and appear in a fixed order: favorite, save, playing, NEW, cloud, support.
                GbaText(title, OptionColors.Label, OptionColors.LabelShadow, metrics, Modifier.weight(1f))
                // Each badge brings its own preceding spacer, so an absent badge leaves no gap.
                if (favorite) {
                    Spacer(Modifier.width(metrics.u * 4))
                    // Sized to the small text line height so the star lines up with the smaller
                    // labels.
                    LibraryFavoriteStar(smallMetrics.lineHeight)
                }
                if (hasSave) {
                    Spacer(Modifier.width(metrics.u * 4))
                    Icon(
                        LibraryIcons.save,
                        tr("Save file exists"),
                        Modifier.size(smallMetrics.lineHeight),
                        tint = OptionColors.Label,
                    )
                }
                if (playing) {
                    Spacer(Modifier.width(metrics.u * 4))
                    GbaText(tr("PLAYING"), OptionColors.Value, OptionColors.ValueShadow, smallMetrics)
                }
                if (isNew) {
                    Spacer(Modifier.width(metrics.u * 4))
                    OptionBadge(tk("NEW"), metrics, color = OptionColors.NewBadge)
                }
                // A null tag shows neither a badge nor its spacer.
                cloudTag(game.cloud)?.let { (label, color) ->
                    Spacer(Modifier.width(metrics.u * 4))
                    OptionBadge(label, metrics, color = color)
                }
                when {
                    // Shows at most one support badge, and the first matching case wins. Any other
                    // support value shows none.
                    game.support == LibrarySupport.BLOCKED -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(tk("BLOCKED"), metrics, color = LibraryBadgeColors.Blocked)
                    }
                    game.support == LibrarySupport.UNSUPPORTED -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        // No colour is passed, so the badge uses OptionBadge's default.
                        OptionBadge(tk("NOT SUPPORTED"), metrics)
                    }
                    game.support == LibrarySupport.PARTIAL -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(tk("PARTIALLY SUPPORTED"), metrics, color = OptionColors.Muted)
                    }
                    // Both kit levels share one colour and differ only in label.
                    game.support == LibrarySupport.KIT || game.support == LibrarySupport.OFFICIAL_KIT -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(
                            tk(if (game.support == LibrarySupport.KIT) "KIT" else "OFFICIAL KIT"),
                            metrics,
                            color = LibraryBadgeColors.Kit,
                        )
                    }
                    else -> Unit
                }
            }
            // Compact rows hide the subtitle line.
            if (subtitle != null && !compact) {
                GbaText(subtitle, OptionColors.Muted, OptionColors.MutedShadow, smallMetrics)
            }
        }
        // Placed after the weighted column so it always sits at the end of the row.
        trailing()
    }
}
