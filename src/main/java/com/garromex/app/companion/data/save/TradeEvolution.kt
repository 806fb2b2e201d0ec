package com.garromex.app.companion.data.save

/** What a Pokémon becomes by being traded. */
class TradeEvolution(val species: Int, val item: Int, val into: Int)
