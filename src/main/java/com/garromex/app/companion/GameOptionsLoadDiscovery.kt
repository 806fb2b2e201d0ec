package com.garromex.app.companion

import com.garromex.app.companion.data.EvolutionUnlock
import com.garromex.app.companion.data.GbGamePatches
import com.garromex.app.companion.data.HmFreeGb
import com.garromex.app.companion.data.KitFeatureFinds
import com.garromex.app.companion.data.Logs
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
    // Any failure in a finder becomes null, so a bad file yields an empty discovery instead of
    // throwing.
    val found = if (gameBoy) runCatching { GbGamePatches.find(path) }.getOrNull() else null
    val finds = if (!gameBoy) KitFeatureFinds(path, runCatching { kit() }.getOrNull()) else null
    // A null finds means the Game Boy path; HmFreeGb's result takes priority over the patch's own
    // hm.
    val result = if (finds == null) GameOptions.Discovery(
        sites = found?.tms.orEmpty(),
        text = found?.text,
        hm = runCatching { HmFreeGb.find(path) }.getOrNull() ?: found?.hm,
        exp = found?.exp,
        cap = found?.cap,
        gbBeep = found?.beep,
        gbPoison = found?.poison,
        gbRun = found?.run,
    ) else GameOptions.Discovery(
        wildFlag = finds.wild(),
        sites = finds.tms(),
        text = finds.text(),
        hm = finds.hm(),
        exp = finds.exp(),
        cap = finds.cap(),
        center = finds.center(),
        quiet = finds.quiet(),
        tmsBuiltIn = finds.tmsBuiltIn(),
        evo = runCatching { EvolutionUnlock.find(path) }.getOrNull(),
    )
    // Refused kit features are only logged; discovery still publishes with them missing.
    finds?.refused?.forEach { (feature, why) -> Logs.i("game kit: ${feature.key} not found at the kit's place: $why") }
    // Applied on the publish context, where the ticket is checked against the current generation.
    withContext(options.publish) { applyDiscovery(options, ticket, result, configureWild, ready) }
}
