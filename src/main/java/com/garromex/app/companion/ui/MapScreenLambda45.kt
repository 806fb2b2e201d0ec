/*
 * Called with two Ints instead of a Composer, it forwards a pair, a region model, an index and two
 * MutableState objects, followed by those two Ints, to mapScreenContent45.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.RegionMapModel

class MapScreenLambda45(
    val pair: Pair<*, *>,
    val model: RegionMapModel,
    val index: Int,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
) : Function2<Int, Int, Unit> {
    override fun invoke(p1: Int, p2: Int) {
        // The same two MutableState instances are passed on every call.
        mapScreenContent45(pair, model, index, stateOne, stateTwo, p1, p2)
    }
}
