/*
 * Bundles twenty-one values into an object that is called with a BoxWithConstraintsScope, a
 * Composer and an Int, and forwards everything to mapScreenContent19. Because the scope arrives
 * with each call rather than being stored, the target gets the layout constraints current at that
 * call. The captured values are read-only properties, but the two MutableState objects and the
 * focus requesters are object references, so each call passes the same instances.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntRect
import com.garromex.app.companion.data.RegionMapModel
import com.garromex.app.companion.data.SnapshotView

/**
 * The nested function property accepts nullable Composer and Int parameters. A non-null argument
 * still fits that type, so any three-argument content of this shape can be stored in it.
 */
class MapScreenLambda19(
    val rect: IntRect,
    val bitmap: ImageBitmap,
    val view: SnapshotView,
    val style: MapLabelStyle,
    val selection: MapSelection,
    val integer: Int?,
    val index: Int,
    val model: RegionMapModel,
    val count: Int,
    val label: String,
    val subtitle: String,
    val flag: Boolean,
    val pairOne: Pair<*, *>,
    val flag2: Boolean,
    val pairTwo: Pair<*, *>,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val focusRequester: FocusRequester,
    val secondFocusRequester: FocusRequester,
    val items: List<*>,
    val function: Function3<BoxWithConstraintsScope, Composer?, Int?, Unit>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * The nullable integer is forwarded as it is, with no default substituted, so a null set at
     * construction reaches mapScreenContent19 unchanged on every call.
     */
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) {
        mapScreenContent19(
            rect,
            bitmap,
            view,
            style,
            selection,
            integer,
            index,
            model,
            count,
            label,
            subtitle,
            flag,
            pairOne,
            flag2,
            pairTwo,
            stateOne,
            stateTwo,
            focusRequester,
            secondFocusRequester,
            items,
            function,
            p1,
            p2,
            p3,
        )
    }
}
