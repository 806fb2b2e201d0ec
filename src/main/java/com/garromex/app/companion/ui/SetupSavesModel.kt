package com.garromex.app.companion.ui

/**
 * View-model of the saves setup screen: the chosen saves folder, suggested folders
 * and whether folder access is in place.
 */
data class SetupSavesModel(
    val savesDir: String?,
    val suggestions: List<SetupSaveFolder> = emptyList(),
    val hasAccess: Boolean = true,
)
