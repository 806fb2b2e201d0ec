/*
 * Holds the picker's query, result, loading, error, busy, selected and version states together
 * with a cover source and a coroutine scope.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.SharedSteamGridDbClient
import kotlinx.coroutines.CoroutineScope

class SharedCoverPickerLambda9(private val query: MutableState<*>, private val source: SharedCoverSource<*>, private val results: MutableState<*>, private val loading: MutableState<*>, private val error: MutableState<*>, private val busy: MutableState<*>, private val selected: MutableState<*>, private val scope: CoroutineScope, private val version: MutableState<*>) : (SharedSteamGridDbClient.GameHit) -> Unit {
  /**
   * The chosen game hit goes last, after all the captured values.
   */
  override fun invoke(p1: SharedSteamGridDbClient.GameHit): Unit = coverPickerLambda9(query, source, results, loading, error,
      busy, selected, scope, version, p1)
}
