package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Routes the Pokémon pictures switch. State holders read [version] in
 * composition or in a derived state, so Compose snapshots invalidate them
 * the moment [flipped] bumps it.
 */
object PokemonPicturesSwitch {

    /** Bumped whenever the switch flips. */
    var version by mutableStateOf(0)
        /**
         * Only flipped() can change it, so every bump is a real flip.
         */
        private set

    /** The switch flipped: whoever reads [version] now shows something else. */
    fun flipped() {
        // The number carries no meaning; only its change invalidates the readers.
        version += 1
    }
}
