package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlin.collections.singleOrNull

/**
 * Applies an imported skin to a touch controls style and builds the notice
 * that describes the import.
 */
object TouchSkinImport {
    data class Completed(val style: TouchControlsStyle, val notice: Pair<String, String>)

    /**
     * Folds an import into a style. A single added skin with a known system is
     * assigned to that system; otherwise the style is returned unchanged.
     */
    fun complete(result: DeltaSkinStore.ImportResult, style: TouchControlsStyle): Completed {
        val applied: TouchControlsStyle
        val notice: Pair<String, String>
        /**
         * Null both when nothing was added and when several skins were, so the empty case is
         * tested first and the next branch sees exactly one.
         */
        val single = result.added.singleOrNull()
        when {
            result.added.isEmpty() -> {
                applied = style
                notice = tk("NOT A SKIN WE CAN USE") to
                    tr(
                        "GarroMex reads Delta skins for GBA and Game Boy games: {0}",
                        result.refused.joinToString("; "),
                    )
            }
            single != null -> {
                val skin = single.skin
                // A skin with no system stays added but is assigned nowhere, so the style is
                // returned as it was.
                applied = skin.system?.let { style.withSkin(it, single.id) } ?: style
                notice = tk("SKIN ADDED") to
                    tr("{0} is on for {1} games.", skin.name, tr(skin.system?.label ?: ""))
            }
            else -> {
                // Several skins are never assigned to a system, and the notice sends the user to
                // SKINS to pick one.
                applied = style
                notice = tk("SKINS ADDED") to
                    tr("{0} skins added. Pick one under SKINS.", result.added.size)
            }
        }
        return Completed(applied, notice)
    }
}
