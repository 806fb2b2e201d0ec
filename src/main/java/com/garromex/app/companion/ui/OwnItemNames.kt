package com.garromex.app.companion.ui

/** Item-name lookup set by the app and read as static state. */
object OwnItemNames {
    // Volatile so readers on other threads see the latest lookup.
    @Volatile
    var lookup: ((Int) -> String?)? = null
}
