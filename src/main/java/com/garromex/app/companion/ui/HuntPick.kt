package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Hunt

/**
 * Which hunt option is being picked; [Earlier] carries an earlier hunt.
 */
sealed interface HuntPick {
    data object METHOD : HuntPick
    data object TARGET : HuntPick
    data object COUNT : HuntPick
    data object ODDS : HuntPick
    data object STEP : HuntPick
    data object START : HuntPick
    /**
     * A data class, so two picks compare equal whenever their hunts are equal.
     */
    data class Earlier(val hunt: Hunt) : HuntPick
}
