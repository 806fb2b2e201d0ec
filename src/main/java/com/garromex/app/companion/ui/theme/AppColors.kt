/*
 * Serves every color the app draws from one object: a fixed palette plus colors derived from the
 * current theme, game and hue. The chosen theme lives in Compose mutable state, so composables
 * that read chosen, theme or focusRing recompose after applyTheme replaces it. theme switches to
 * the theme with id 8 only while OptionColors.inGame and CompanionSkins.enabled are both true.
 * Lookup helpers turn status labels, HP ratios, multiplier percentages and type names into colors,
 * with muted or fixed fallbacks.
 */
package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.ui.CompanionSkins
import com.garromex.app.companion.ui.OptionColors

/**
 * Centralized color palette. The chrome follows the user's chosen theme, or the daisy theme while
 * in game with companion skins enabled.
 */
object AppColors {
    /**
     * Starts on the first entry of APP_THEMES; holding it in mutableStateOf is what lets
     * theme-dependent getters trigger recomposition.
     */
    private var chosenState by mutableStateOf(APP_THEMES[0])

    private fun setChosen(spec: ThemeSpec) {
        chosenState = spec
    }

    val chosen: ThemeSpec get() = chosenState

    /** The theme the chrome is currently tinted by: daisy in game with skins enabled, else the chosen one. */
    val theme: ThemeSpec
        get() = if (OptionColors.inGame && CompanionSkins.enabled) daisy else chosen

    /**
     * Resolved on first access only; first throws if APP_THEMES has no entry with id 8.
     */
    private val daisy by lazy { APP_THEMES.first { it.id == 8 } }

    /**
     * Reports the user's choice even while theme is overridden in game.
     */
    val currentThemeId: Int get() = chosen.id

    fun applyTheme(spec: ThemeSpec) {
        setChosen(spec)
    }

    // ---- focus / selection ring — complementary to the game's hue, or the theme's hue -------
    val focusRing: Color
        get() =
            if (OptionColors.inGame && activeGame == GameKind.MONOMYTH) {
                Color(0xFF1F4FC8) // fixed for Monomyth, never the hue-based color
            } else {
                // A game hue takes precedence over the theme's hue; adding 180 gives the
                // complementary hue, e.g. hue 30 passes 210 to hslColor.
                val h = CompanionSkins.gameHue ?: theme.hue
                // With neither a game hue nor a theme hue, the ring uses a fixed amber.
                if (h != null) hslColor(h + 180f, 1f, 0.61f) else Color(0xFFFFB238)
            }

    val borderOuter get() = windowFrame

    val borderInner get() = windowGold

    val bgTop = Color(0xFF3AA890)
    val bgBottom = Color(0xFF2C7868)
    val windowFrame = Color(0xFF3860A8)
    val windowInner = Color(0xFF98C0F8)
    val windowGold = Color(0xFFF8D060)
    val accent = Color(0xFF3860A8)

    // ---- slots / panels -----------------------------------------------------------------------
    val slotFill = Color(0xFF48B8A8)
    val slotFillDark = Color(0xFF308878)
    val slotFrame = Color(0xFF206858)
    val slotInner = Color(0xFF90E0D0)

    val panel = Color(0xFFF8F8F0)
    val panelAlt = Color(0xFFFFFFF8)
    val text = Color(0xFF404850)
    val muted = Color(0xFF8890A0)

    val slotSelected = Color(0xFFF87838)
    val slotSelectedInner = Color(0xFFFFC098)
    val onSlot = Color(0xFFFCFCFC)
    val onSlotOutline = Color(0xFF404850)

    // ---- HP pill + track ------------------------------------------------------------------
    val hpPill = Color(0xFFE8D8A0)
    val hpPillEdge = Color(0xFF807038)
    val hpTrack = Color(0xFF283830)
    val hpHigh = Color(0xFF60D048)
    val hpMid = Color(0xFFF8C838)
    val hpLow = Color(0xFFF04838)

    // ---- status-condition pill colors ---------------------------------------------------------
    val statusSlp = Color(0xFF8A8A8A)
    val statusPsn = Color(0xFFA259D9)
    val statusBrn = Color(0xFFE0693E)
    val statusPar = Color(0xFFD9C341)
    val statusFrz = Color(0xFF56C2E6)
    val statusTox = Color(0xFF7A3EA1)

    /**
     * Matching is exact and case-sensitive, so "par" or any unknown label falls through to muted.
     */
    fun statusColor(label: String): Color =
        when (label) {
            "PAR" -> statusPar
            "BRN" -> statusBrn
            "FRZ" -> statusFrz
            "PSN" -> statusPsn
            "SLP" -> statusSlp
            "TOX" -> statusTox
            "PKRS" -> Color(0xFFC048B0)
            else -> muted
        }

    fun hpColor(
        hp: Int,
        maxHp: Int,
    ): Color {
        // Avoids dividing by zero; a zero max shows the healthy color.
        if (maxHp == 0) return hpHigh
        // Both thresholds are strict: 50/100 gives 0.5 and lands on hpMid, 20/100 gives 0.2 and
        // lands on hpLow, 21/100 stays hpMid.
        val f = hp.toFloat() / maxHp
        return when {
            f > 0.5f -> hpHigh
            f > 0.2f -> hpMid
            else -> hpLow
        }
    }

    /**
     * pct is a percentage where 100 is neutral: 0 gets a dark fixed color, 200 gets hpHigh, 50
     * gets hpLow, exactly 100 gets muted.
     */
    fun multiplierColor(pct: Int): Color =
        when {
            pct == 0 -> Color(0xFF585048)
            pct > 100 -> hpHigh
            pct < 100 -> hpLow
            else -> muted
        }

    // ---- type keycap colors — fixed across themes. ----
    private val typeColorsTitled: Map<String, Color> =
        mapOf(
            "Normal" to Color(0xFFA8A878),
            "Fighting" to Color(0xFFC03028),
            "Flying" to Color(0xFFA890F0),
            "Poison" to Color(0xFFA040A0),
            "Ground" to Color(0xFFE0C068),
            "Rock" to Color(0xFFB8A038),
            "Bug" to Color(0xFFA8B820),
            "Ghost" to Color(0xFF705898),
            "Steel" to Color(0xFFB8B8D0),
            "???" to Color(0xFF68A090),
            "Fire" to Color(0xFFF08030),
            "Water" to Color(0xFF6890F0),
            "Grass" to Color(0xFF78C850),
            "Electric" to Color(0xFFF8D030),
            "Psychic" to Color(0xFFF85888),
            "Ice" to Color(0xFF98D8D8),
            "Dragon" to Color(0xFF7038F8),
            "Dark" to Color(0xFF705848),
            "Fairy" to Color(0xFFEE99AC),
            "Gas" to Color(0xFF9C8CB4),
            "Sound" to Color(0xFF58A8C0),
            "Tri" to Color(0xFFC89878),
            "Prism" to Color(0xFFE070D8),
            "Aether" to Color(0xFF9DB7F5),
            "None" to Color(0xFF68A090),
            "Crystal" to Color(0xFF8CC8D8),
            "Floating" to Color(0xFFB8A0D8),
            "Magma" to Color(0xFFC8481C),
            "Wood" to Color(0xFF8C7A3C),
            "Wind" to Color(0xFF8CC8B0),
            "Abnormal" to Color(0xFFB0689C),
            "Bird" to Color(0xFFA890F0),
        )
    /**
     * Holds each title-case key plus its all-caps copy, so "Fire" and "FIRE" both resolve while
     * other casings miss; "???" uppercases to itself and keeps one entry.
     */
    val typeColors: Map<String, Color> =
        (typeColorsTitled + typeColorsTitled.mapKeys { it.key.uppercase() })
}
