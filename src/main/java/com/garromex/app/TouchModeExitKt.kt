@file:JvmName("TouchModeExitKt")

package com.garromex.app

import android.view.ViewGroup

import androidx.activity.ComponentActivity

// Leaves touch mode by giving focus to the first child of the content view.
fun leaveTouchMode(activity: ComponentActivity) {
    // Does nothing when the content view has no child.
    activity.window.decorView.findViewById<ViewGroup?>(android.R.id.content)?.getChildAt(0)?.let { child ->
        child.requestFocusFromTouch()
    }
}
