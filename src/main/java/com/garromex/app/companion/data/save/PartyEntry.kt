package com.garromex.app.companion.data.save

/** One party member of an open save: its box record plus the party-only level, current HP and stats. */
class PartyEntry(val mon: SaveMon, val level: Int, val hp: Int, val stats: IntArray)
