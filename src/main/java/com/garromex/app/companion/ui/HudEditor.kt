package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.HudBlock
import com.garromex.app.companion.HudCustom
import com.garromex.app.companion.HudPlace

/**
 * Estado del modo de edición del HUD del mapa. Mientras está [open] se edita [places]; [done]
 * entrega el plano a quien abrió la edición y la cierra.
 */
internal object HudEditor {
    var open by mutableStateOf(false)
        private set

    /** Geometría en edición; arranca de la del estilo. */
    var places by mutableStateOf<Map<HudBlock, HudPlace>>(emptyMap())

    // Geometría del estilo al abrir la edición.
    private var start: Map<HudBlock, HudPlace> = emptyMap()

    // Receptor del plano al guardar.
    private var save: ((Map<HudBlock, HudPlace>) -> Unit)? = null

    /**
     * Abre la edición sobre la geometría del [style] dado, o sobre las esquinas por defecto si no
     * tiene una propia. [onSave] recibe el plano en [done].
     */
    fun begin(style: FieldHudStyle, onSave: (Map<HudBlock, HudPlace>) -> Unit) {
        // Replaces any receiver left by an earlier begin that never reached done.
        save = onSave
        start = style.currentCustom?.places ?: HudCustom.CORNERS_PLACES
        places = start
        open = true
    }

    /** Vuelve a las esquinas por defecto (lo que ya habías editado se pierde). */
    fun reset() {
        // Leaves start untouched and keeps the editor open.
        places = HudCustom.CORNERS_PLACES
    }

    /** Entrega el plano a quien abrió la edición y la cierra. */
    fun done() {
        // Ignores a second done or one after close, so the receiver runs at most once per begin.
        if (!open) return
        save?.invoke(places)
        close()
    }

    fun close() {
        open = false
        // Dropping the receiver means close on its own discards the edit without saving it.
        save = null
    }
}
