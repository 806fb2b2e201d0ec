/*
 * Publishes a finished scan to the options, dropping it on a stale ticket or when closed or
 * disallowed; otherwise it updates found, the desired sites, text and evolution patches, and wild
 * availability, then runs ready.
 */
package com.garromex.app.companion

import kotlinx.atomicfu.update

internal fun applyDiscovery(
    options: GameOptions,
    ticket: Int,
    result: GameOptions.Discovery,
    configureWild: (seq: Long, fresh: Boolean) -> Boolean,
    ready: (GameOptions.Discovery) -> Unit,
) {
    if (options.closed.value || ticket != options.generation.value || !options.allowed()) return
    options.found.value = result
    options.desired.update { d ->
        d.copy(
            sites = result.sites,
            text = result.text,
            evo = result.evo,
        )
    }
    options.wildAvailable.value = configureWild(
        result.wildFlag,
        options.wildEncounters == 0,
    )
    options.revision++
    ready(result)
}
