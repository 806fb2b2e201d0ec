package com.garromex.app.companion.data

/** Outcome of a party slot swap. */
enum class PartySwapResult { SWAPPED, NOT_NOW, IN_BATTLE, FAILED }
