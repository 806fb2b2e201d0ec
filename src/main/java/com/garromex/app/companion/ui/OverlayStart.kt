package com.garromex.app.companion.ui

import androidx.compose.ui.focus.FocusRequester

/** Focus targets collected as an overlay's content registers: the first requester registered
 *  and the first one registered as current. */
class OverlayStart {
  internal var preferred: FocusRequester? = null
  internal var first: FocusRequester? = null

  internal fun register(requester: FocusRequester, current: Boolean) {
    // First registration wins, and later ones never replace it.
    if (first == null) first = requester
    // Only the first requester marked current is kept.
    if (current && preferred == null) preferred = requester
  }
}
