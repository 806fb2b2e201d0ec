package com.garromex.app

import com.garromex.app.companion.TipId

/**
 * Reference to the activity's tip trigger.
 */
fun tryTipAction(activity: GarroMexActivity): (TipId) -> Unit { return activity::tryTip }
