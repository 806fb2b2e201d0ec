package com.garromex.app.companion.ui

import androidx.compose.ui.focus.FocusRequester

/** The layer registry for stacked overlays. Each open overlay registers itself (dismiss closure
 *  + the focus target to return to); only the TOP layer is dismissed. */
class OverlayStack {
  internal class Entry(val dismiss: () -> Unit, val returnTo: FocusRequester?)

  /**
   * Registration order, so the last entry is the top layer.
   */
  internal val entries: MutableList<Entry> = mutableListOf()

  /** Focus target of the most recently clicked control. */
  internal var lastClicked: FocusRequester? = null

  val isOpen get() = entries.isNotEmpty()

  /**
   * Returns false without calling anything when no layer is open. The entry is not removed here.
   */
  fun dismissTop(): Boolean = entries.lastOrNull()?.let { it.dismiss(); true } ?: false
}
