package com.garromex.app.companion.data

/**
 * Exchange two slots' struct bytes and verify with a read-back; on any failure
 * the original bytes are written back.
 */
fun swapPartySlots(
    g: GameCalls, party: Long, stride: Int, count: Int, a: Int, b: Int,
): PartySwapResult {
    if (a == b || a !in 0 until count || b !in 0 until count) return PartySwapResult.FAILED
    // Widening to Long first keeps slot times stride from overflowing Int.
    val offA = party + a.toLong() * stride
    val offB = party + b.toLong() * stride
    val bytesA = g.read(offA, stride)
    val bytesB = g.read(offB, stride)
    if (bytesA.size != stride || bytesB.size != stride) return PartySwapResult.FAILED
    // A write that reports success but reads back different bytes still fails the swap.
    if (!g.write(offA, bytesB) || !g.write(offB, bytesA) ||
        !bytesB.contentEquals(g.read(offA, stride)) || !bytesA.contentEquals(g.read(offB, stride))
    ) {
        g.write(offA, bytesA) // rollback so a half-applied swap never sticks
        g.write(offB, bytesB)
        return PartySwapResult.FAILED
    }
    return PartySwapResult.SWAPPED
}
