/*
 * Wraps the activity as a function that calls its cheatStore() afresh on each invocation.
 */
package com.garromex.app

import com.garromex.app.cheats.CheatStore

internal class CheatStoreProvider(private val receiver: GarroMexActivity): () -> CheatStore {
    override operator fun invoke(): CheatStore = receiver.cheatStore()
}
