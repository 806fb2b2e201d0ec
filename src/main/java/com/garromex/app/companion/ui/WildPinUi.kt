package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.garromex.app.companion.PinControl
import com.garromex.app.companion.WildPins
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.tr

/** Ícone 9×9 do botão de pin ('1' = pixel aceso). */
val WILD_PIN_ICON = listOf(
    "..11111..", ".1111111.", ".1111111.", "..11111..", "...111...",
    "111111111", "....1....", "....1....", "....1....",
)

/**
 * Botão que fixa/desfixa a espécie selvagem do [control]; fica desabilitado
 * enquanto o pin estiver bloqueado. Sem [showLabel], só o ícone aparece.
 */
@Composable
fun WildPinButton(
    control: PinControl,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    // The text is built even when showLabel is false, because it is still passed as label.
    val text = tr(if (control.pinned) "UNPIN" else "PIN")
    // Clicks call WildPins.toggle, and the button is disabled whenever control.blocked is
    // non-null.
    OptionButton(
        if (showLabel) text else null,
        m, { WildPins.toggle(control) }, modifier,
        value = control.pinned,
        active = control.blocked == null,
        contentDescription = text,
        iconLayers = WILD_PIN_ICON,
    )
}

/** Motivo do bloqueio de um controle de pin (o primeiro que existir). */
fun wildPinReason(controls: List<PinControl>): String? =
    controls.firstNotNullOfOrNull { it.blocked }?.let { tr(it) }

/** Alfinete 9×9: cabeça vermelha c/ outline escuro e brilho, haste cinza. */
private val PIN_MARK = listOf(
    "..KKKKK..", ".KRRRRRK.", "KRWRRRRRK", "KRRRRRRRK", ".KRRRRRK.",
    "..KKKKK..", "...KGK...", "...KGK...", "....K....",
)
/**
 * There is a color for every letter used in PIN_MARK, but '.' has no entry.
 */
private val PIN_MARK_COLORS = mapOf(
    'K' to Color(0xFF202020), 'R' to Color(0xFFE83028),
    'W' to Color(0xFFF8C8C0), 'G' to Color(0xFFB8B8C8),
)

/** Espécie selvagem fixada: sprite se [known], senão "?", com a marca de pin no canto. */
@Composable
fun PinnedWildFace(speciesId: Int, known: Boolean, size: Dp, m: GbaTextMetrics) {
    // The mark's size and offset scale with u, so the 9-row grid always covers 9u by 9u.
    val u = m.u
    // PixelArt comes after the face, so Compose draws the pin mark on top of it.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        if (known) SpeciesIcon(spriteAsset("pokemon", speciesId), size)
        else GbaText("?", OptionColors.label, OptionColors.labelShadow, m)
        // marca de pin sobreposta no canto superior esquerdo, deslocada (-4u, -2u)
        PixelArt(
            PIN_MARK, PIN_MARK_COLORS,
            Modifier.align(Alignment.TopStart)
                .offset(x = -u * 4, y = -u * 2)
                .size(9 * u),
        )
    }
}
