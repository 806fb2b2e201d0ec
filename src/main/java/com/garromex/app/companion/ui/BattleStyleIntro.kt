/*
 * Shows an overlay where the player chooses a battle style, with a live miniature of the battle
 * screen for each choice. BattleStyleIntro builds one column per BattleStyle entry. Each column
 * holds a BattleStylePreview and an OptionButton, both of which call onPick with that style. The
 * button matching current is marked through value. BattleStylePreview lays out
 * BattleControlsScreen at a fixed 472 by 360 design size with lazily built sample data, then
 * scales it to the width it is given.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.i18n.tr

private val PreviewBackdrop = Color(0xFF2C7068)

/**
 * Sample creature shared by every preview. The party and foe lists below are copies of it, so a
 * field changed here changes all of them unless a copy overrides it.
 */
private val PREVIEW_MON by lazy {
  MonView(
    species = 0,
    name = "EMBERPUP",
    level = 14,
    hp = 38,
    maxHp = 44,
    status = "",
    types = listOf("FIRE"),
    iconAsset = InventedCompanion.icon("emberpup"),
    moves =
      listOf(
        MoveView("PAW SWIPE", "NORMAL", pp = 30, power = 0, maxPp = 40),
        MoveView("CINDER SPIT", "FIRE", pp = 20, power = 0, maxPp = 45),
        MoveView("WARY GLARE", "NORMAL", pp = 25, power = 0, maxPp = 0),
        MoveView("IRON NIP", "STEEL", pp = 15, power = 0, maxPp = 50),
      ),
  )
}

/**
 * Three-member sample party. The third member has hp set to 0, so the preview includes a member
 * with no HP left.
 */
private val PREVIEW_PARTY by lazy {
  listOf(
    PREVIEW_MON,
    PREVIEW_MON.copy(name = "SPROUTLING", iconAsset = InventedCompanion.icon("sproutling")),
    PREVIEW_MON.copy(name = "PEBBLON", hp = 0, iconAsset = InventedCompanion.icon("pebblon")),
  )
}

/**
 * Two identical opponents, both copied from the sample creature with a different name and icon.
 */
private val PREVIEW_FOES by lazy {
  List(2) { PREVIEW_MON.copy(name = "CRAGMAW", iconAsset = InventedCompanion.icon("cragmaw")) }
}

@Composable
fun BattleStyleIntro(
  m: GbaTextMetrics,
  small: GbaTextMetrics,
  current: BattleStyle,
  onPick: (BattleStyle) -> Unit,
  onDismiss: () -> Unit,
) {
  OptionOverlay(onDismiss, Modifier.widthIn(max = 680.dp)) {
    Column {
      OptionTitleWindow(tr("NEW: BATTLE STYLE"), m, onBack = onDismiss)
      Spacer(Modifier.height(m.u * 4))
      OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(m.u * 4)) {
          GbaText(
            tr(
              "Pick the look of the companion's battle screen. Both work the same way.",
            ) +
              " " + tr("Change it any time in the companion's SETTINGS > BATTLE STYLE."),
            OptionColors.label,
            OptionColors.labelShadow,
            small,
            Modifier.padding(horizontal = m.u * 4),
            Int.MAX_VALUE,
          )
          Spacer(Modifier.height(m.u * 6))
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(m.u * 8),
            verticalAlignment = Alignment.Top,
          ) {
            // Each BattleStyle entry gets an equal-weight column, so adding an entry adds a column
            // and narrows the others.
            BattleStyle.entries.forEach { style ->
              Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The preview takes 80% of the column width at the design aspect ratio, so the
                // scaled screen fills it exactly. Tapping the preview picks the style just as the
                // button does.
                BattleStylePreview(
                  style,
                  Modifier
                    .fillMaxWidth(0.80f)
                    .aspectRatio(472f / 360f)
                    .clip(PixelRoundedShape(m.u * 3)),
                ) { onPick(style) }
                Spacer(Modifier.height(m.u * 4))
                OptionButton(
                  style.label,
                  m,
                  onClick = { onPick(style) },
                  modifier = Modifier.fillMaxWidth().height(m.rowHeight * 1.3f),
                  value = style == current,
                )
              }
            }
          }
        }
      }
    }
  }
}

@Composable
fun BattleStylePreview(
  style: BattleStyle,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
) {
  // remember keeps one PreviewBattleInput per preview across recompositions, so the miniature's
  // input state is not rebuilt on every frame.
  val input = remember { PreviewBattleInput() }
  BoxWithConstraints(modifier.background(PreviewBackdrop)) {
    // Only width sets the scale. For example, a 236 dp wide box gives 0.5, and the 472 by 360
    // screen is drawn at 236 by 180. Height is left to the caller's aspect ratio.
    val scale = maxWidth / PREVIEW_W.dp
    // Unbounded wrapContentSize with requiredSize lets the content lay out at full design size
    // even in a smaller parent. graphicsLayer then shrinks only the drawing, anchored at the
    // top-left corner.
    Box(
      Modifier.wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(PREVIEW_W.dp, PREVIEW_H.dp).graphicsLayer {
        scaleX = scale
        scaleY = scale
        transformOrigin = TransformOrigin(0f, 0f)
      },
    ) {
      BattleControlsScreen(
        mon = PREVIEW_MON,
        input = input,
        attempts = 2,
        party = PREVIEW_PARTY,
        modifier = Modifier.fillMaxSize().padding(if (style == BattleStyle.GEN5) 0.dp else 8.dp),
        true,
        opponents = PREVIEW_FOES,
        battleStyle = style,
      )
    }
    // Drawn last, this box sits above the miniature. When onClick is set, it takes the taps that
    // land anywhere on the preview.
    Box(Modifier.fillMaxSize().then(if (onClick != null) Modifier.soundClickable(onClick = onClick) else Modifier))
  }
}

/**
 * Design width and height in dp at which the battle screen is laid out before scaling. Their ratio
 * matches the aspectRatio used in BattleStyleIntro.
 */
private const val PREVIEW_W = 472f

private const val PREVIEW_H = 360f
