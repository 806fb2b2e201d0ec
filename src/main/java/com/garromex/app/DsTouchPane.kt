package com.garromex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.rememberGbaTextMetrics

private const val DS_SCREEN_W = 256
private const val DS_SCREEN_H = 192

/**
 * DS dual-pane layout. With a top bar, a toggle button switches between the
 * companion and the screen; the screen is drawn at the DS 256:192 aspect.
 */
@Composable
fun DsTouchPane(
  startGameShown: Boolean,
  onSwitch: (Boolean) -> Unit,
  hasTopBar: Boolean = true,
  companion: @Composable () -> Unit,
  /** Screen area; the Modifier fills the 256:192 screen box. */
  screen: @Composable (Modifier) -> Unit,
  /**
   * true centres the screen stack vertically, keeping at least the top bar's
   * height above it; false places it centred but never past the pane's bottom edge.
   */
  centerContent: Boolean = false,
  /** Called when the toggle turns gameShown on, before [onSwitch]. */
  onGameShown: () -> Unit = {},
) {
  // startGameShown is read once; later values are ignored.
  val gameShown = remember { mutableStateOf(startGameShown) }
  val metrics = rememberGbaTextMetrics()

  BoxWithConstraints(Modifier.fillMaxSize().then(if (gameShown.value && hasTopBar) Modifier else Modifier.background(Color.Black))) {
    // Top bar height: never shorter than a button; no row without a top bar.
    val barH = if (hasTopBar) maxOf(56.dp, metrics.lineHeight + metrics.u * 12) else 0.dp

    // Screen sizing: 256:192 at full width, capped by the height left below the
    // top bar.
    val baseFit = maxWidth * DS_SCREEN_H / DS_SCREEN_W
    // Clamped so a bar taller than the pane gives the screen zero height, not a negative one.
    val screenPool = (maxHeight - barH).coerceAtLeast(0.dp)
    // With a 400dp-wide, 600dp-tall pane and a 56dp bar, baseFit is 300dp and screenPool is 544dp,
    // so displayH is 300dp.
    val displayH = minOf(baseFit, screenPool)

    // Space above the stack. Centred: at least the bar height. Otherwise centred,
    // but never lower than leaves room for the bar and the screen.
    val gap = if (centerContent) {
      maxOf((maxHeight - displayH) / 2, barH)
    } else {
      // Same example: min(150dp, 244dp) gives 150dp; the second bound only wins when the bar would
      // otherwise be pushed off the bottom.
      minOf((maxHeight - displayH) / 2, maxHeight - barH - displayH).coerceAtLeast(0.dp)
    }

    // Toggle bar with the switch button.
    val bar: @Composable () -> Unit = {
      if (hasTopBar) {
        Box(Modifier.fillMaxWidth().height(barH), contentAlignment = Alignment.Center) {
          // Keyed on the callbacks so a new onGameShown or onSwitch replaces the stale lambda;
          // gameShown is the same state object throughout.
          val onSwitchClick = remember(onGameShown, onSwitch) {
            { gameShown.value = !gameShown.value
              if (gameShown.value) onGameShown()
              onSwitch(gameShown.value) }
          }
          OptionButton(tr(if (gameShown.value) "GAME SCREEN" else "COMPANION"), metrics, onSwitchClick)
        }
      }
    }
    Column(Modifier.fillMaxSize()) {
      // Companion fills the pane above the toggle bar.
      if (gameShown.value && hasTopBar) {
        // weight(1f) gives the companion all height the bar leaves.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { companion() }
        bar()
      } else if (centerContent) {
        // Bar sits directly above the screen, the gap above both.
        val barTop = (gap - barH).coerceAtLeast(0.dp)
        if (barTop > 0.dp) Spacer(Modifier.height(barTop))
        bar()
        Box(Modifier.fillMaxWidth().height(displayH), contentAlignment = Alignment.TopStart) {
          screen(Modifier.fillMaxSize())
        }
      } else {
        // Screen after the gap, bar directly below it.
        if (gap > 0.dp) Spacer(Modifier.height(gap))
        Box(Modifier.fillMaxWidth().height(displayH), contentAlignment = Alignment.TopStart) {
          screen(Modifier.fillMaxSize())
        }
        bar()
      }
    }
  }

}
