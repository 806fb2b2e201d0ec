package com.garromex.app.companion.ui

// A library entry's cloud status.
enum class LibraryCloud { NONE, WAITING, CONFLICT }
