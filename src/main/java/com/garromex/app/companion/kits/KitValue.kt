package com.garromex.app.companion.kits

/** One TOML value of a kit.*/
sealed interface KitValue {
    data class Str(val value: String) : KitValue
    // the number's raw spelling is kept beside its value
    data class Num(val value: Long, val raw: String) : KitValue
    data class Bool(val value: Boolean) : KitValue
    data class Arr(val items: List<KitValue>) : KitValue
    data class Inline(val entries: Map<String, KitValue>) : KitValue
}
