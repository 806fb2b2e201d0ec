/*
 * Forwards five integers unchanged and in order to the core's pkNdsAction, returning its result.
 */
package com.garromex.app

internal class DsActionFunction(private val receiver: MgbaCore): (Int, Int, Int, Int, Int) -> Int {
    override operator fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
        p4: Int,
        p5: Int
    ): Int = receiver.pkNdsAction(p1, p2, p3, p4, p5)
}
