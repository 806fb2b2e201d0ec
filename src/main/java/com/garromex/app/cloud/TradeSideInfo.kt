package com.garromex.app.cloud

/** One side of a trade: the raw record, the parsed mon and its game. */
data class TradeSideInfo(
    val record: ByteArray?,
    val mon: TradeMon?,
    val game: TradeGame?,
)
