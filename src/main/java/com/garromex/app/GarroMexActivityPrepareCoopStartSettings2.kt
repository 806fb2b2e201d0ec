package com.garromex.app

/**
 * Forwards coopRefuses() as is; its Boolean is the answer here.
 */
internal fun GarroMexActivity.prepareCoopStartSettings2(): Boolean {
    return coopRefuses()
}
