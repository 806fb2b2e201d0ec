package com.garromex.app.cloud

/** A trade row between two friends: who offers to whom, its [state], the offer and the answer. */
data class CloudTrade(
    val id: String,
    val from: String,
    val to: String,
    val fromName: String,
    val toName: String,
    val state: String,
    val offer: TradeSideInfo,
    val answer: TradeSideInfo?,
    val updatedAt: Long,
)
