/*
 * Holds a tool's id, texts, optional badge and the action that opens it.
 */
package com.garromex.app.companion.ui

class LibraryTool(
    val id: String,
     val label: String,
     val blurb: String,
     val newBadge: String?,
     val open: () -> Unit
)
