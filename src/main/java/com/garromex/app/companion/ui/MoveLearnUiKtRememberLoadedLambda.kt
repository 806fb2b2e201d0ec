package com.garromex.app.companion.ui

// Background work behind rememberLoaded: runs the loader and hands back its result.
private suspend fun <T> rememberLoaded(load: () -> T?): T? = load()
