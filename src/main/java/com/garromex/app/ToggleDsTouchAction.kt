package com.garromex.app

/**
 * Reference to the dual-screen touch toggle.
 */
fun toggleDsTouchAction(activity: GarroMexActivity): () -> Unit { return activity::toggleDsTouch }
