package com.garromex.app

import com.garromex.app.companion.data.TradeEvoFns

/**
 * Returns the activity's trade evolution functions freshly on each call.
 */
private class TradeEvolutionsTradeEvoFns(private val receiver: GarroMexActivity) : () -> TradeEvoFns {
    override fun invoke(): TradeEvoFns {
        return receiver.tradeEvoFns()
    }
}
