package com.garromex.app

/** Same toggle as [toggleDsTouchAction], used by the menu button. */
fun toggleDsTouchMenuAction(activity: GarroMexActivity): () -> Unit { return activity::toggleDsTouch }
