package com.garromex.app.companion.data.save

/**
 * Opaque snapshot of save bytes, held as parts, used by the in-app editor.
 */
class EditorSnapshot internal constructor(
    internal val parts: List<ByteArray>,
)
