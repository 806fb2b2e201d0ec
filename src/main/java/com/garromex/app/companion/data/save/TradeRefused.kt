package com.garromex.app.companion.data.save

/** A trade the layer refuses, carrying the line the box shows. */
class TradeRefused(message: String) : SaveEditRefused(message)
