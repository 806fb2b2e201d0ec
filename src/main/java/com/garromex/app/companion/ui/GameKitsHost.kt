package com.garromex.app.companion.ui

import com.garromex.app.Prefs
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitStore

/**
 * The host operations the game kits panel relies on: stored and official kits, fetching,
 * picking, enabling and the app's prefs and version.
 */
interface GameKitsHost {

  /** Adds a kit built from the given files. */
  fun add(files: Map<String, ByteArray>): GameKit

  fun delete(id: String)

  /** Fetches [url], reading at most [maxBytes]. */
  fun fetch(url: String, maxBytes: Int): ByteArray

  /** The running app's version. */
  val appVersion: String

  /** Fetches and adds the official kit [id]; a KitError says why it can't be. */
  fun getOfficial(id: String): GameKit

  val prefs: Prefs

  fun list(): List<GameKitStore.Stored>

  fun nowMillis(): Long

  fun pick()

  /**
   * [off] true switches the kit off; false switches it back on.
   */
  fun setOff(id: String, off: Boolean)
}
