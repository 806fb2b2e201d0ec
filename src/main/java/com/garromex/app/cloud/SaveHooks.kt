package com.garromex.app.cloud

import java.io.File

/**
 * Implementers must supply backup; replaced may stay a no-op.
 */
interface SaveHooks {
    /** Back up one save file. */
    fun backup(save: File): Boolean
    /** A game's save file was replaced. Does nothing by default. */
    fun replaced(game: LocalGame) {}
}
