package com.garromex.app.companion.data

/** How a save stores a box mon. */
enum class BoxRecordFormat { ENCRYPTED, PLAIN, CFRU }
