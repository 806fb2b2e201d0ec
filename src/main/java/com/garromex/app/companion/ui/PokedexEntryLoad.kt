package com.garromex.app.companion.ui

import androidx.compose.runtime.ProduceStateScope
import com.garromex.app.companion.data.DexEntry
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the entry on the IO dispatcher unless a value is already present.
suspend fun ProduceStateScope<DexEntry?>.loadDexEntry(dex: PokedexState, n: Int) {
    // An entry that is already set is kept, so the table read runs at most once.
    if (value != null) {
        return
    }
    // The read runs on IO, and withContext returns the result to the producer's context.
    value = withContext(Dispatchers.IO) {
        PokedexSource.entry(dex.tables, n)
    }
}
