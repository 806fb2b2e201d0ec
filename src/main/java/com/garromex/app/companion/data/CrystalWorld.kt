package com.garromex.app.companion.data

/** Crystal guide world. */
object CrystalWorld : CrystalEngineWorld(
    CR_WILD_RAW,
    CR_BOSSES_RAW,
    CR_GRASS_ODDS,
    CR_WATER_ODDS,
    "Crystal",
)
