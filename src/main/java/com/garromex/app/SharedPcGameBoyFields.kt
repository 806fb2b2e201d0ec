package com.garromex.app

import com.garromex.app.companion.GameBoyFieldActions

/**
 * Field actions come from the activity each call, never cached here.
 */
private class SharedPcGameBoyFields(private val receiver: GarroMexActivity) : () -> GameBoyFieldActions? {
    override fun invoke(): GameBoyFieldActions? {
        return receiver.gameBoyFields()
    }
}
