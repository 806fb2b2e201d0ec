/*
 * Holds, per key, pending entries keyed by battle id and a set of given tokens in two maps. Reads
 * return copies of the lists and sets, and unknown keys read as empty.
 */
package com.garromex.app.companion.data.coop

/** In-memory [CoopCatchStore]. */
class MemoryCatchStore : CoopCatchStore {
    private val pend = mutableMapOf<String, MutableList<Pair<Int, ByteArray>>>()
    private val gave = mutableMapOf<String, MutableSet<String>>()
    override fun pending(key: String): List<Pair<Int, ByteArray>> = pend[key]?.toList().orEmpty()
    override fun addPending(key: String, battleId: Int, mon: ByteArray) {
        // Drops any earlier entry for the same battleId so each id appears at most once, then
        // stores a copy of the bytes so the caller's array can change freely.
        pend.getOrPut(key) { mutableListOf() }
            .apply { removeAll { it.first == battleId }; add(battleId to mon.copyOf()) }
    }
    override fun removePending(key: String, battleId: Int) {
        pend[key]?.removeAll { it.first == battleId }
    }
    override fun given(key: String): Set<String> = gave[key]?.toSet().orEmpty()
    override fun addGiven(key: String, token: String) {
        gave.getOrPut(key) { mutableSetOf() }.add(token)
    }
}
