/*
 * Passes one integer to the core's pkNdsActionResults, returning its array or null.
 */
package com.garromex.app

internal class DsActionResultsFunction(private val receiver: MgbaCore): (Int) -> IntArray? {
    override operator fun invoke(p1: Int): IntArray? = receiver.pkNdsActionResults(p1)
}
