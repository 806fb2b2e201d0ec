package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title uses PressStart2P at m.scaledSp(8f) with a line height of m.scaledSp(10f).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryHeaderBar(
  title: String,
  m: GbaTextMetrics,
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
  showBack: Boolean = true,
  startNavIcon: (@Composable () -> Unit)? = null,
  trailing: (@Composable RowScope.() -> Unit)? = null,
  contentPadding: PaddingValues = PaddingValues(0.dp),
  endActions: @Composable RowScope.() -> Unit = { Spacer(Modifier.width(8.dp)) },
) {
  KeepCaps {
    // The status-bar inset is applied as top padding ahead of contentPadding, so the bar starts
    // below the status bar and contentPadding adds to that.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Both container colors are transparent, so whatever lies behind shows through, even when
    // scrolled. Actions draw trailing first, then endActions, whose default 8dp spacer keeps the
    // last action off the end edge.
    TopAppBar(
      colors =
        TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, scrolledContainerColor = Color.Transparent)
    ,
      title = {
        Text(
          text = title,
          color = IveWhiteBright,
          style =
            LocalTextStyle.current.copy(
              fontFamily = PressStart2P,
              fontSize = m.scaledSp(8f),
              lineHeight = m.scaledSp(10f),
              letterSpacing = 0.1f.sp,
            )
        ,
        )
      },
      navigationIcon = {
        // A custom leading icon wins over the default back button.
        if (startNavIcon != null) {
          startNavIcon()
        } else if (showBack && onBack != null) {
          // The back button appears only when showBack is true and onBack is non-null; otherwise
          // the navigation slot stays empty.
          IconButton(onClick = onBack) {
            Icon(
              Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "Back",
              tint = IveWhiteBright,
            )
          }
        }
      },
      actions = {
        trailing?.invoke(this)
        endActions()
      },
      modifier = modifier.fillMaxWidth().padding(top = statusBarHeight).padding(contentPadding),
    )
  }
}
