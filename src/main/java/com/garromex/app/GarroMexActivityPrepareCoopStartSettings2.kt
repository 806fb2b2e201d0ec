package com.garromex.app

/**
 * Forwards coopRefuses() as is; its Boolean is the answer here.
 */
private fun GarroMexActivity.prepareCoopStartSettings2(): Boolean {
    return coopRefuses()
}
