/*
 * Runs a scan in the calling coroutine, treating a failing kit supplier as no kit, then publishes
 * it through applyDiscovery on the options' dispatcher.
 */
package com.garromex.app.companion

import com.garromex.app.companion.kits.KitFeatures

import kotlinx.coroutines.withContext

import okio.Path

private suspend fun loadDiscovery(
    gameBoy: Boolean,
    path: Path,
    kit: () -> KitFeatures?,
    options: GameOptions,
    ticket: Int,
    configureWild: (seq: Long, fresh: Boolean) -> Boolean,
    ready: (GameOptions.Discovery) -> Unit,
) {
    val result = GameOptionDiscovery.scan(path, gameBoy, runCatching { kit() }.getOrNull())
    withContext(options.publish) { applyDiscovery(options, ticket, result, configureWild, ready) }
}
