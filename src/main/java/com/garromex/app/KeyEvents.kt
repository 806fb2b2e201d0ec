package com.garromex.app

import android.content.Context
import android.view.KeyEvent
import com.garromex.app.companion.KeyCapture
import okio.Path
import okio.Path.Companion.toOkioPath

/** Routes an Android key event to the capture: down/up as key presses, any other action as another key. */
fun KeyCapture.onKey(event: KeyEvent): Boolean = when (event.action) {
    // Only ACTION_DOWN counts as pressed; repeatCount is passed on so key repeats can be told
    // apart.
    KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP -> onKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN, event.repeatCount)
    else -> onOtherKey(event.keyCode)
}

/**
 * The path is built anew from AppStorage.root on each read.
 */
val Context.controlsDir: Path get() = AppStorage.root(this).toOkioPath()
