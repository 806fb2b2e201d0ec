package com.garromex.app.companion.data

/** Crystal Legacy guide world; no shuffle applies to it. */
object CrystalLegacyWorld : CrystalEngineWorld(
    CL_WILD_RAW,
    CL_BOSSES_RAW,
    CL_GRASS_ODDS,
    CL_WATER_ODDS,
)
