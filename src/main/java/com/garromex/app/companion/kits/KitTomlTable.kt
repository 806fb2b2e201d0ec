package com.garromex.app.companion.kits

/** One `[table]` of the pack, its keys in file order and the line each key sits on.*/
class KitTomlTable(
    val name: String,
    val line: Int,
) {
    val entries: LinkedHashMap<String, KitValue> = LinkedHashMap()
    val lines: HashMap<String, Int> = HashMap()
}
