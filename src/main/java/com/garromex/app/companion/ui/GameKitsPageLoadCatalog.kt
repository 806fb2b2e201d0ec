/*
 * Loads the official kit catalog using the host's clock and fetch function, and passes force on
 * unchanged.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.kits.OfficialKitCatalog
import com.garromex.app.companion.kits.OfficialKitCatalogs

import java.util.concurrent.CancellationException

// Yields null when the catalog can't be loaded.
internal fun fetchCatalog(host: GameKitsHost, force: Boolean): OfficialKitCatalog? =
  try {
    OfficialKitCatalogs.load(host.nowMillis(), host::fetch, force)
  } catch (e: CancellationException) {
    // Cancellation is rethrown rather than turned into null.
    throw e
  } catch (e: Exception) {
    null
  }
