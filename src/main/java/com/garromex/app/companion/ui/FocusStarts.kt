package com.garromex.app.companion.ui

import androidx.compose.ui.focus.FocusRequester

/** One focus start: yields its requester, or null while it has none. */
typealias FocusEntry = () -> FocusRequester?

/** Focus starting points and focusable actions gathered while composing: focuses the
 *  newest requester that resolves, and clicks the focused, enabled action. */
class FocusStarts {
  // Plain (non-state) lists: changes to them never trigger recomposition.
  /** Requester providers in registration order; [focusNewest] walks them in reverse. */
  internal val entries: MutableList<FocusEntry> = ArrayList()

  /** One action: whether it holds focus, whether it may be clicked, and its click. */
  class Action(var focused: Boolean = false, var enabled: Boolean = true, var click: () -> Unit)
  /**
   * These are kept in registration order. Since activateFocused takes the last match, a later
   * action wins when several are focused.
   */
  internal val actions: MutableList<Action> = ArrayList()

  /** Walk the entries NEWEST → OLDEST and request focus on the first one that yields a
   *  requester; false when none does or the request throws. */
  fun focusNewest(): Boolean {
    for (i in entries.indices.reversed()) {
      // Null providers are skipped. The first non-null one ends the walk even if its request
      // throws, so older entries are not tried.
      val fr = entries[i].invoke() ?: continue
      return runCatching { fr.requestFocus(); true }.getOrDefault(false)
    }
    return false
  }

  /** Click the last focused, enabled action, or report there's none. */
  fun activateFocused(): Boolean {
    // A focused but disabled action is not clicked and gives false.
    val a = actions.lastOrNull { it.focused && it.enabled } ?: return false
    a.click()
    return true
  }
}
