package com.garromex.app

/** One save tool and the label it is shown with. */
enum class SaveTool(val label: String) {
    EDITOR("SAVE EDITOR"),
    TRADE("TRADE SAVES"),
    COLLECTION("COLLECTION"),
    PAL_PARK("PAL PARK"),
    /**
     * This label keeps a lowercase é; all other labels are fully uppercase.
     */
    POKE_TRANSFER("POKé TRANSFER");
}
