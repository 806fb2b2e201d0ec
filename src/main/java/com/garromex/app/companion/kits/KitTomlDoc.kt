package com.garromex.app.companion.kits

/** One whole pack's parsed TOML: every table, in file order, the root table under `""`.*/
class KitTomlDoc(
    val tables: Map<String, KitTomlTable>,
) {
    fun table(name: String): KitTomlTable? = tables[name]
}
