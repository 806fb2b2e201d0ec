package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.RomCategory

/**
 * What a focused card of type [T] supplies to the library showcase: its game,
 * shape, artwork, facts and the play and menu actions.
 */
class LibraryShowcase<T>(
    /** The game shown for the card. */
    val game: (T) -> LibraryGame,
    val shape: (T) -> RomCategory,
    val cover: @Composable (T) -> ImageBitmap?,
    /** Backdrop image; none by default. */
    val backdrop: @Composable (T) -> ImageBitmap? = { null },
    /** Logo image; none by default. */
    val logo: @Composable (T) -> ImageBitmap? = { null },
    /** Facts shown with the title; empty by default. */
    val facts: (T) -> List<String> = { emptyList() },
    val play: (T) -> Unit,
    val menu: @Composable (T, Boolean, () -> Unit) -> Unit,
)
