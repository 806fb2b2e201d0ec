/*
 * Captures the arguments of one add request so the request can be passed around as a callback that
 * takes no arguments.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.kits.OfficialKitCatalog

class GameKitsPageAddAction(
  private val page: GameKitsPage,
  private val spin: Boolean,
  private val viewId: Boolean,
  private val entry: OfficialKitCatalog.Entry,
  private val confirmed: Boolean,
  private val name: String,
  private val stored: GameKitStore.Stored,
) : () -> Unit {
  /**
   * Each call runs performAdd again with the same captured values.
   */
  override fun invoke() = page.performAdd(spin, viewId, entry, confirmed, name, stored)
}
