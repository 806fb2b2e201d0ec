package com.garromex.app.companion.ui.theme

import okio.Path

/**
 * A look's picture file, whether it is animated, and its [generation].
 */
data class LookPicture(val file: Path, val animated: Boolean, val generation: Int)
