package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.garromex.app.companion.ui.theme.nightInk
import com.garromex.app.companion.ui.theme.nightShadow
import com.garromex.app.companion.ui.theme.nightSurface

/**
 * Die Theme-Palette des Beutels und seines Tab-Rahmens.
 */
internal data class BagPalette(
    /** Die Lagen der Beutel-Tafel als (Farbe, Breite in Pixeln). */
    val panelLayers: List<Pair<Color, Int>>,
    /** Wie viele Lagen der Tab-Rahmen trägt (Rest: die Hüllfläche). */
    val tabLayerCount: Int,
    val fill: Color,
    val divider: Color?,
    val text: Color,
    val textShadow: Color,
    val tabText: Color,
    val tabTextShadow: Color,
    val tabUnderline: Color,
    /** Die Lagen des Beschreibungsrahmens als (Farbe, Breite in Pixeln). */
    val descLayers: List<Pair<Color, Int>>,
    val descFill: Color,
    val descText: Color,
    val descTextShadow: Color,
    /** Füllung des Gegenstands-Bildfelds und seine Kante. */
    val iconBox: Color,
    val iconBoxEdge: Color,
    /** Verlauf hinter der Beutel-Tafel. */
    val backdrop: Pair<Color, Color>? = null,
    val backdropArt: String? = null,
    /** Strichmuster der Tafel-Trennlinie (dashPx, gapPx). */
    val dividerDash: Pair<Int, Int>? = 6 to 2,
    val dividerWidth: Int = 2,
    /** Schattenfarbe der Trennlinie. */
    val dividerShadow: Color? = null,
    val pattern: DsPattern? = null,
    val corner: Int = 4,
) {
    /** Die Lagen des Tab-Rahmens (ohne die Hüllfläche). */
    val tabLayers get() = panelLayers.take(tabLayerCount)

    /** Die Hüllfläche: die erste Lage nach den Tab-Lagen. */
    val tabFill get() = panelLayers[tabLayerCount].first

    /** Pixel innerhalb eines Tabs bis zur Hüllfläche. */
    val selectedFillReach get() = tabLayers.sumOf { it.second }

    /** Breite der äußersten Lage. */
    val selectedBorderReach get() = panelLayers[0].second

    /** Rahmen-Dicke der Tafel: Summe aller Lagen. */
    val panelFrame get() = panelLayers.sumOf { it.second }

    /**
     * Nacht-Variante: Lagen, Flächen, Schrift und Schatten gedimmt,
     * der Hintergrund um [scrim] zur Nachtfarbe gezogen.
     */
    fun night(scrim: Float = OptionColors.backdropScrim) = copy(
        panelLayers = panelLayers.map { it.first.nightSurface() to it.second },
        fill = fill.nightSurface(),
        divider = divider?.nightShadow(),
        text = text.nightInk(),
        textShadow = textShadow.nightShadow(),
        tabText = tabText.nightInk(),
        tabTextShadow = tabTextShadow.nightShadow(),
        descLayers = descLayers.map { it.first.nightSurface() to it.second },
        descFill = descFill.nightSurface(),
        descText = descText.nightInk(),
        descTextShadow = descTextShadow.nightShadow(),
        iconBox = iconBox.nightSurface(),
        iconBoxEdge = iconBoxEdge.nightSurface(),
        backdrop = backdrop?.let { (a, b) ->
            lerp(a, NIGHT, scrim) to lerp(b, NIGHT, scrim)
        },
        dividerShadow = dividerShadow?.nightSurface(),
    )

    /**
     * Für „Schwarz/Weiß": sichtbare graue, sehr dunkle und sehr helle
     * Farben werden zum GB-Ton (dunkel = Ink, hell = Papier), übrige
     * Farbtöne bleiben; der Hintergrund wird um [scrim] zur
     * Nachtfarbe gezogen.
     */
    fun turnedRound(scrim: Float): BagPalette {
        // Alpha is kept, so a half-transparent grey becomes half-transparent ink or paper.
        fun Color.round(): Color {
            // Fully transparent colours stay as they are, so invisible layers never turn into
            // visible ink or paper.
            if (alpha == 0f) return this
            // Only exact channel equality counts as grey; a colour off by one step keeps its hue
            // while its luminance stays within 0.1 to 0.9.
            val toneless = red == green && green == blue
            if (!toneless && luminance() >= 0.1f && luminance() <= 0.9f) return this
            // luminance() measures linear relative luminance, so a mid grey with all channels at
            // 0.5 gives about 0.21 and becomes ink.
            return (if (luminance() < 0.5f) GB_NIGHT_INK else GB_NIGHT_PAPER).copy(alpha = alpha)
        }
        // Unlike night(), tabUnderline is rounded here while dividerShadow, pattern and
        // backdropArt are carried over unchanged. The backdrop is not rounded but pulled toward
        // NIGHT: scrim 0 keeps it, scrim 1 gives plain NIGHT.
        return copy(
            panelLayers = panelLayers.map { it.first.round() to it.second },
            fill = fill.round(),
            divider = divider?.round(),
            text = text.round(),
            textShadow = textShadow.round(),
            tabText = tabText.round(),
            tabTextShadow = tabTextShadow.round(),
            tabUnderline = tabUnderline.round(),
            descLayers = descLayers.map { it.first.round() to it.second },
            descFill = descFill.round(),
            descText = descText.round(),
            descTextShadow = descTextShadow.round(),
            iconBox = iconBox.round(),
            iconBoxEdge = iconBoxEdge.round(),
            backdrop = backdrop?.let { (a, b) ->
                lerp(a, NIGHT, scrim) to lerp(b, NIGHT, scrim)
            },
        )
    }
}
