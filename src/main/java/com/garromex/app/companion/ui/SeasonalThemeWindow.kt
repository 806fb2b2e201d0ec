/*
 * Builds a dialog that announces a limited-time theme and lets the user try or decline it, along
 * with a small preview and a date formatter that follows the interface language.
 * SeasonalThemeWindow stacks a title, a row with ThemeSwatch beside the theme's name and end date,
 * an optional description and two buttons. What each button does is left to the caller's
 * callbacks. ThemeSwatch paints on a canvas and then lays the season's art or the logo over it,
 * and shortDate picks a word order and month table from L10n.language.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.ThemeSpec

import kotlinx.datetime.number

/**
 * The seasonal-theme announcement. It shows the theme's swatch: the first two page blobs
 * warming the page, the option frame around it, and the season's own art, next to the
 * theme's name and the date it lasts until.
 */

/** Short upper-case month names per interface language, for the end date. */
private val SHORT_MONTHS_EN = listOf(
    "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
)
/**
 * Dismissing the overlay and pressing NO THANKS both call onNoThanks, so tapping away counts as
 * declining; onTry is reached only through the TRY IT button.
 */
@Composable
fun SeasonalThemeWindow(
    theme: ThemeSpec,
    until: kotlinx.datetime.LocalDate,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onTry: () -> Unit,
    onNoThanks: () -> Unit,
) {
    // Every spacing and size in this layout is a multiple of u, so the dialog scales with the
    // metrics passed in; only the overlay's 640.dp cap is fixed.
    val u = m.u
    OptionOverlay(onDismiss = onNoThanks, modifier = Modifier.widthIn(max = 640.dp)) {
        Column {
            OptionTitleWindow(title = tr("A LIMITED TIME THEME"), metrics = m)
            Spacer(Modifier.height(4 * u))

            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                // BoxWithConstraints is needed so maxHeight is known when deciding the compact
                // layout; with a plain Column the available height could not be read.
                BoxWithConstraints {
                    // Where the window is shorter than twelve lines, the description is dropped
                    // so both buttons stay in view.
                    val compact = maxHeight < m.lineHeight * 12
                    Column(Modifier.padding(4 * u)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ThemeSwatch(theme, Modifier.size(56 * u))
                            Spacer(Modifier.width(8 * u))
                            // The weight gives the text column whatever width the swatch and its
                            // spacer leave, so a long label wraps onto its two allowed lines
                            // instead of squeezing the swatch.
                            Column(Modifier.weight(1f)) {
                                GbaText(
                                    tr(theme.label), OptionColors.value, OptionColors.valueShadow,
                                    m, maxLines = 2,
                                )
                                Spacer(Modifier.height(3 * u))
                                GbaText(
                                    tr("Here until {0}", shortDate(until)),
                                    OptionColors.label, OptionColors.labelShadow, small,
                                )
                            }
                        }
                        // When shown, the description may wrap to any number of lines, which is
                        // why it is the part dropped on short windows.
                        if (!compact) {
                            Spacer(Modifier.height(6 * u))
                            GbaText(
                                tr(
                                    "A theme for the holiday, for a few days only. It colors " +
                                        "the library, Settings and the companion. Change it any " +
                                        "time in Settings > THEME.",
                                ),
                                OptionColors.label, OptionColors.labelShadow, small,
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // Both buttons take weight 1f and so split the row equally, each 1.4 times
                        // the row height, with 4u between them.
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8 * u),
                            horizontalArrangement = Arrangement.spacedBy(4 * u),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OptionButton(
                                label = tr("NO THANKS"), metrics = m,
                                onClick = onNoThanks,
                                modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                            )
                            OptionButton(
                                label = tr("TRY IT"), metrics = m,
                                onClick = onTry, value = true,
                                modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                            )
                        }
                    }
                }
            }
        }
    }
}

// -- The swatch ------------------------------------------------------------------------------

/**
 * The theme as it looks, in a small box.
 */
@Composable
fun ThemeSwatch(theme: ThemeSpec, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Clipping keeps the corner glows inside the box, since each circle is centred on a corner
        // with a radius of 0.8 of the width; on a 112 px swatch that radius is 89.6 px. The canvas
        // is drawn first, so the art below sits on top of the page colour, the glows and the
        // frame.
        Canvas(Modifier.matchParentSize().clipToBounds()) {
            drawRect(theme.page)
            // Only the first two blobs: one from the top-left corner, one from the bottom-right.
            theme.blobs.take(2).forEachIndexed { i, blob ->
                val p = if (i == 0) androidx.compose.ui.geometry.Offset(0f, 0f)
                        else androidx.compose.ui.geometry.Offset(size.width, size.height)
                // The gradient runs from the blob colour to the same colour at zero alpha over the
                // same radius as the circle, so the glow fades out exactly at the circle's edge.
                // With fewer than two blobs, only those present are drawn, and with none just the
                // page colour shows.
                drawCircle(
                    brush = androidx.compose.ui.graphics.Brush.radialGradient(
                        listOf(blob, blob.copy(alpha = 0f)),
                        center = p, radius = size.width * 0.8f,
                    ),
                    radius = size.width * 0.8f, center = p,
                )
            }
            // The option frame, its layer widths scaled from a 56-unit swatch.
            val layers = OptionColors.listLayers.map { (color, n) -> color to n * size.width / 56f }
            // Layer widths are given for a 56-unit swatch and scaled by width / 56; at 112 px
            // wide, a layer of 2 becomes 4 px, and the second argument is scaled the same way.
            drawLayeredFrame(layers, 2f * size.width / 56f)
        }
        // The season's own art where it has one, otherwise the app logo.
        val motif = theme.motif
        // The 12.dp inset is fixed, not scaled with the swatch, so on a small swatch the art takes
        // up a smaller share of the box.
        if (motif != null) {
            PixelArt(motif.rows, motif.palette, Modifier.matchParentSize().padding(12.dp))
        } else {
            AppLogo(Modifier.matchParentSize().padding(12.dp))
        }
    }
}

/**
 * Date word order differs by language: English, Japanese, Chinese and Korean lead with the
 * month, the others with the day.
 */
fun shortDate(date: kotlinx.datetime.LocalDate): String {
    // month.number runs from 1 to 12, so m - 1 indexes the twelve-entry tables from 0 to 11. For
    // March 5 this gives "MAR 5" in English, "5 MARS" in French and "3月5日" in Japanese.
    val m = date.month.number
    val day = date.day
    return when (com.garromex.app.companion.i18n.L10n.language) {
        com.garromex.app.companion.i18n.AppLanguage.EN -> "${SHORT_MONTHS_EN[m - 1]} $day"
        // Japanese and Chinese share one numeric form, and Korean differs only in its characters
        // and the space between them.
        com.garromex.app.companion.i18n.AppLanguage.JA,
        com.garromex.app.companion.i18n.AppLanguage.ZH -> "${m}月${day}日"
        com.garromex.app.companion.i18n.AppLanguage.KO -> "${m}월 ${day}일"
        com.garromex.app.companion.i18n.AppLanguage.FR -> "$day ${SHORT_MONTHS_FR[m - 1]}"
        com.garromex.app.companion.i18n.AppLanguage.DE -> "$day ${SHORT_MONTHS_DE[m - 1]}"
        com.garromex.app.companion.i18n.AppLanguage.IT -> "$day ${SHORT_MONTHS_IT[m - 1]}"
        com.garromex.app.companion.i18n.AppLanguage.ES -> "$day ${SHORT_MONTHS_ES[m - 1]}"
        // BR and PT share the Portuguese month table.
        com.garromex.app.companion.i18n.AppLanguage.BR,
        com.garromex.app.companion.i18n.AppLanguage.PT -> "$day ${SHORT_MONTHS_PT[m - 1]}"
    }
}

/**
 * Each table lists the months from January to December and must keep exactly twelve entries,
 * because shortDate indexes them by month number minus one.
 */
private val SHORT_MONTHS_FR = listOf(
    "JANV.", "FÉVR.", "MARS", "AVR.", "MAI", "JUIN",
    "JUIL.", "AOÛT", "SEPT.", "OCT.", "NOV.", "DÉC.",
)

private val SHORT_MONTHS_DE = listOf(
    "JAN.", "FEB.", "MÄRZ", "APR.", "MAI", "JUNI",
    "JULI", "AUG.", "SEPT.", "OKT.", "NOV.", "DEZ.",
)

private val SHORT_MONTHS_IT = listOf(
    "GEN", "FEB", "MAR", "APR", "MAG", "GIU",
    "LUG", "AGO", "SET", "OTT", "NOV", "DIC",
)

private val SHORT_MONTHS_ES = listOf(
    "ENE", "FEB", "MAR", "ABR", "MAY", "JUN",
    "JUL", "AGO", "SEPT", "OCT", "NOV", "DIC",
)

/**
 * Every Portuguese abbreviation ends in a period, so the date reads, for example, "5 MAR."
 */
private val SHORT_MONTHS_PT = listOf(
    "JAN.", "FEV.", "MAR.", "ABR.", "MAI.", "JUN.",
    "JUL.", "AGO.", "SET.", "OUT.", "NOV.", "DEZ.",
)
