package com.garromex.app

// Reference to the activity's dismissDsTouch.
internal fun dismissDsTouchAction(activity: GarroMexActivity): () -> Unit = activity::dismissDsTouch
