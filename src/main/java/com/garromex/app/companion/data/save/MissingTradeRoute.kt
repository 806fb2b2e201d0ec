package com.garromex.app.companion.data.save

/**
 * How a missing pokédex entry can be brought into the open save.
 */
sealed interface MissingTradeRoute<out Source> {
    /** Trade with [partner]. */
    data class Trade<out Source>(
        val partner: Source,
        val firstPick: MonRef? = null,
        val secondPick: MonRef? = null,
    ) : MissingTradeRoute<Source>

    /** Move [pick] from [source] through Pal Park. */
    data class PalPark<out Source>(val source: Source, val pick: BoxSlot) : MissingTradeRoute<Source>

    /** Move [pick] from [source] through Poké Transfer. */
    data class PokeTransfer<out Source>(val source: Source, val pick: BoxSlot) : MissingTradeRoute<Source>

    /** The open save has unsaved changes that must be written first. */
    data object SaveChangesFirst : MissingTradeRoute<Nothing>

    companion object {
        /**
         * Maps a picked fill to its route. Returns null when the fill is unreachable, its source
         * is missing, or a transfer is needed but not supported; an unreachable fill is reported
         * as such even when the save has unsaved changes.
         */
        fun <Source> resolve(
            selected: MissingDex.Owned,
            sources: List<Source>,
            changed: Boolean,
            supportsTransfers: Boolean,
        ): MissingTradeRoute<Source>? {
            // The reachability check runs before the unsaved-changes check, so an unreachable fill
            // still yields null rather than SaveChangesFirst.
            if (!selected.reachable) return null
            if (changed) return SaveChangesFirst
            // A source index outside [sources] gives null instead of throwing.
            val source = sources.getOrNull(selected.source) ?: return null
            return when (selected.way) {
                // A plain trade or evolution places the reference in the second pick. A trade-back
                // places it in the first pick.
                MissingDex.Way.TRADE, MissingDex.Way.EVOLVES ->
                    Trade(source, secondPick = selected.at)
                MissingDex.Way.TRADE_BACK -> Trade(source, firstPick = selected.at)
                MissingDex.Way.PAL_PARK, MissingDex.Way.POKE_TRANSFER -> {
                    if (!supportsTransfers) return null
                    // Transfers need a box slot, so a party reference gives null.
                    val at = (selected.at as? MonRef.Pc)?.at ?: return null
                    if (selected.way == MissingDex.Way.PAL_PARK) PalPark(source, at)
                    else PokeTransfer(source, at)
                }
            }
        }
    }
}
