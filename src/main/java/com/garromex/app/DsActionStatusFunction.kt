/*
 * Passes one integer to the core's pkNdsActionStatus and returns its integer.
 */
package com.garromex.app

internal class DsActionStatusFunction(private val receiver: MgbaCore): (Int) -> Int {
    override operator fun invoke(p1: Int): Int = receiver.pkNdsActionStatus(p1)
}
