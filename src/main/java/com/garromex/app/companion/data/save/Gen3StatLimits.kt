package com.garromex.app.companion.data.save

/** Gen III stat-editor bounds. */
object Gen3StatLimits {
    const val IV_MAX = 31
    const val EV_MAX = 255
    /**
     * This caps the sum over all six EVs, which is below 6 * EV_MAX.
     */
    const val EV_TOTAL = 510
}
