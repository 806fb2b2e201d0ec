package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-lifetime holder for the last received dex: the [rows], the [machineItems] and [bagItems] sets, and a
 * per-species detail fetcher ([detail]) whose results are cached in memory ([cached], [load]).
 */
object XyDexNow {

  /**
   * Install or clear the per-species detail fetcher. Setting it drops the detail cache, since cached
   * details may belong to the previous fetcher.
   */
  var detail: ((Int) -> XyDexDetail?)? = null
    set(value) {
      field = value
      // Cleared under the same lock that guards every read and write.
      synchronized(lock) { loaded.clear() }
    }

  /** The last dex list. */
  var rows: List<XyDexRow> by mutableStateOf(emptyList())

  /** Item ids of machines the player holds. */
  var machineItems: Set<Int> by mutableStateOf(emptySet())

  /** Item ids the player holds in the bag. */
  var bagItems: Set<Int> by mutableStateOf(emptySet())

  /**
   * Guards loaded, a plain HashMap. Every read and write of the map takes this lock.
   */
  private val lock = Any()
  private val loaded = HashMap<Int, XyDexDetail>()

  /** A species' detail if it was already loaded, otherwise null. Never calls the fetcher. */
  fun cached(species: Int): XyDexDetail? = synchronized(lock) { loaded[species] }

  /** Fetch, cache, and return a species' detail. Returns null if there is no fetcher, it returned null, or it
   * threw; only non-null results are cached, so a later call may try again. Blocking. */
  fun load(species: Int): XyDexDetail? {
    cached(species)?.let { return it }
    // The fetcher runs outside the lock, so a slow fetch never blocks cached(). Two concurrent
    // loads of one species may both fetch, and the later write wins.
    val f = detail
    val d = runCatching { f?.invoke(species) }.getOrNull()  // a failing fetcher counts as no detail
    if (d != null) synchronized(lock) { if (detail === f) loaded[species] = d }
    return d
  }
}
