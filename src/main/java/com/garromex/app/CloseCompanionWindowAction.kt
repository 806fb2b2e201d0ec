package com.garromex.app

// Reference to the activity's closeCompanionWindow.
internal fun closeCompanionWindowAction(activity: GarroMexActivity): () -> Unit = activity::closeCompanionWindow
