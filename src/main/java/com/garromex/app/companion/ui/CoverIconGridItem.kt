/*
 * Draws one icon from items as a clickable column, with its remote thumbnail above the author's
 * name. A click passes that icon to onPick. The name's colour and shadow show whether the icon is
 * preferred: value colours if it is, muted colours if not.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.SharedSteamGridDbClient

class CoverIconGridItem<T>(private val items: List<SharedSteamGridDbClient.Icon>, private val onPick: (SharedSteamGridDbClient.Icon) -> Unit, private val source: SharedCoverSource<T>, private val metrics: GbaTextMetrics, private val smallMetrics: GbaTextMetrics) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    val icon = items[i]
    Column(
      modifier = Modifier.clickable(onClick = remember(onPick, icon) {
            CoverIconPick(onPick,
                icon)
          }),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      SharedRemoteThumb(icon.thumb, source, metrics)
      // A missing author name is drawn as empty text, and the gap above it is twice metrics.u.
      GbaText(text = icon.authorName ?: "",
            color = if (icon.preferred) {
                OptionColors.value
              } else {
                OptionColors.muted
              }, shadow = if (icon.preferred) {
              OptionColors.valueShadow
            } else {
              OptionColors.mutedShadow
            }, metrics = smallMetrics, modifier = Modifier.padding(top = metrics.u * 2))
    }
  }
}
