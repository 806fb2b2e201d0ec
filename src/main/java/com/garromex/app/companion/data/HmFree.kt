package com.garromex.app.companion.data

/**
 * HM Free: field moves used without teaching their HM. A [Patch] holds the ROM writes that allow
 * it; [active] tells the field actions (Fly, Flash, Surf) that the patch is in.
 */
object HmFree {
    class Patch(val writes: List<InstantText.Write>)

    @Volatile var active = false
        private set

    fun setActive(on: Boolean) {
        active = on
    }
}
