package com.garromex.app

import com.garromex.app.companion.data.PokemonCenter

/**
 * Each call asks the activity again, so results can differ between calls.
 */
private class SharedItemUseCenterFound(private val receiver: GarroMexActivity) : () -> PokemonCenter.Found {
    override fun invoke(): PokemonCenter.Found {
        return receiver.centerFound()
    }
}
