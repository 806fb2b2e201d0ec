/*
 * Forwards six integers unchanged and in order to the core's pkNdsItemEffect; the call yields no
 * value.
 */
package com.garromex.app

internal class DsItemEffectFunction(private val receiver: MgbaCore): (Int, Int, Int, Int, Int, Int) -> Unit {
    override operator fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
        p4: Int,
        p5: Int,
        p6: Int
    ) {
        receiver.pkNdsItemEffect(p1, p2, p3, p4, p5, p6)
    }
}
