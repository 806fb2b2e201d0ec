package com.garromex.app.companion.ui

/** A folder and how many saves it holds. */
data class SetupSaveFolder(val path: String, val saves: Int)
