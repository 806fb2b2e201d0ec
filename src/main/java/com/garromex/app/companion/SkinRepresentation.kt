package com.garromex.app.companion

/**
 * One orientation of a skin, in mapping px: [screen] is where the game's screen sits; [items] are
 * drawn then touchable; [asset] is the artwork, if any.
 */
data class SkinRepresentation(
    val device: String,
    val display: String,
    val portrait: Boolean,
    val mappingW: Float,
    val mappingH: Float,
    val asset: String?,
    val items: List<SkinItem>,
    val screen: SkinRect?,
    val translucent: Boolean,
) {
    /**
     * Float division, so a mappingH of zero gives Infinity or NaN, not an exception.
     */
    val aspect: Float get() = mappingW / mappingH
}
