package com.garromex.app.companion.data

/** A party mon's identity key (see [gbMonKey]) and current HP. */
data class GbPartyMon(val key: Long, val hp: Int)
