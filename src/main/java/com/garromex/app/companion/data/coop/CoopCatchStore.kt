package com.garromex.app.companion.data.coop

/**
 * Caught mons still waiting to be given, and the tokens of those already given,
 * per key.
 */
interface CoopCatchStore {
    /** Keyed on the battle as well. */
    fun addPending(key: String, battleId: Int, mon: ByteArray)
    /**
     * Keyed on the battle as well as the key, as in addPending.
     */
    fun removePending(key: String, battleId: Int)

    fun pending(key: String): List<Pair<Int, ByteArray>>

    fun given(key: String): Set<String>
    fun addGiven(key: String, token: String)

    companion object {
        /**
         * The battle id and the mon's first four bytes, read as an unsigned
         * little-endian word.
         */
        fun givenToken(battleId: Int, mon: ByteArray): String {
            val oid = ((mon[3].toInt() and 0xFF) shl 24) or ((mon[2].toInt() and 0xFF) shl 16) or
                ((mon[1].toInt() and 0xFF) shl 8) or (mon[0].toInt() and 0xFF)
            // Read as unsigned, so a set top bit gives no minus sign.
            val key = oid.toUInt().toString()
            return "$battleId:$key"
        }
    }
}
