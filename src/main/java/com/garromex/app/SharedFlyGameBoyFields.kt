package com.garromex.app

import com.garromex.app.companion.GameBoyFieldActions

/**
 * Re-reads the activity's field actions each time instead of holding one.
 */
private class SharedFlyGameBoyFields(private val receiver: GarroMexActivity) : () -> GameBoyFieldActions? {
    override fun invoke(): GameBoyFieldActions? {
        return receiver.gameBoyFields()
    }
}
