/*
 * Builds a kit document with one config table and checks kitBuildNativeConfig. Over a base
 * NativeConfig, only the keys the table sets replace fields, and every key counts as read. Without
 * a base, the error names the first required field that is missing.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitTomlDoc
import com.garromex.app.companion.kits.KitTomlTable
import com.garromex.app.companion.kits.KitValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KitNodeBuildTest {
    private fun node(vararg kv: Pair<String, KitValue>): KitNode {
        val t = KitTomlTable("config", 3).apply { kv.forEach { (k, v) -> entries[k] = v; lines[k] = 4 } }
        return KitNode(KitTomlDoc(mapOf("config" to t)), t, "config")
    }

    @Test
    fun aConfigOverABaseKeepsTheBaseButForWhatItSets() {
        val base = NativeConfig(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 5, 13)
        val n = node("gMain" to KitValue.Num(0x30022C0, "0x30022C0"), "bagCapacity16" to KitValue.Bool(true))
        assertEquals(base.copy(gMain = 0x30022C0, bagCapacity16 = true), kitBuildNativeConfig(n, base))
        // Both keys were consumed, so none is reported as unread.
        assertTrue(n.unread().isEmpty())
    }

    @Test
    fun withoutABaseTheFirstMissingFieldIsNamed() {
        // Only playerParty is set, so playerPartyCount, the next required field, is the one named.
        val e = runCatching { kitBuildNativeConfig(node("playerParty" to KitValue.Num(1, "1")), null) }.exceptionOrNull()
        assertEquals("`playerPartyCount` must be set (the kit's config has no base)", e?.message)
    }
}
