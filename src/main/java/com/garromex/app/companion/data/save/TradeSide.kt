package com.garromex.app.companion.data.save

/** Un lado del cable: la partida cargada; el tipo de su editor decide las reglas de Cambio. */
class TradeSide(
    val label: String,
    val editor: MonSaveEditor,
    /** El código de juego (BPEE, BPRE, IPKD…). */
    val gameCode: String,
) {
    /**
     * Any editor that is neither Gen5SaveEditor nor Gen4SaveEditor gets the Gen 3 trade rules.
     */
    val rules: TradeRules
        get() = when (editor) {
            is Gen5SaveEditor -> Gen5Trade
            is Gen4SaveEditor -> Gen4Trade
            else -> Gen3Trade
        }

    /**
     * Throws ClassCastException unless the editor is a Gen3SaveEditor, so format only works on Gen
     * 3 sides.
     */
    internal val ed3 get() = editor as Gen3SaveEditor
    val format get() = ed3.file.format
    val english get() = gameCode.endsWith("E")
}
