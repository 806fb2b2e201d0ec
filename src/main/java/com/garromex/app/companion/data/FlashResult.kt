package com.garromex.app.companion.data

/** Outcome of trying to use Flash. */
enum class FlashResult {
    /**
     * NOT_NOW covers busy or locked controls. FAILED also covers thrown errors.
     */
    OK, NOT_NOW, IN_BATTLE, NO_BADGE, NO_FLASHER, CANT_USE_HERE, ALREADY_LIT, FAILED,
}
