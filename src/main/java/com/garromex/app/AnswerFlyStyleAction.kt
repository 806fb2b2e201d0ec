/*
 * Returns the activity's fly-style answer as a function reference, accepting null.
 */
package com.garromex.app

import com.garromex.app.companion.FlyStyle

fun answerFlyStyleAction(activity: GarroMexActivity): (FlyStyle?) -> Unit { return activity::answerFlyStyle }
