package com.garromex.app

import android.app.Activity
import android.os.HandlerThread
import com.garromex.app.companion.FeatureTips
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Destroys the activity, then runs the main looper over the next frames, as a device's looper goes
 * on running. Closing a Compose window posts work to Compose's main dispatcher
 * (AndroidUiDispatcher.Main), one object for all the tests that share a Robolectric sandbox.
 * Robolectric clears the main looper between tests: cleared unrun, that work would leave the
 * dispatcher marked as having a dispatch and a frame pending for good, and no Compose view in the
 * later tests of the sandbox would recompose. The game screen's feature tips keep one scheduler for
 * the process (FeatureTips.init makes it once, on the first game's store): it is forgotten here,
 * so the next test's game screen starts its tips afresh instead of under a scheduler settled here.
 * The game screen's touch input windows are removed on their own thread ("garromex-touch"), which then
 * ends: it is waited for, so that it lays out no window after the test, when Robolectric has reset the
 * displays ("No display with id 0 exists"). A test that pauses Robolectric's Choreographer
 * (ShadowChoreographer.setPaused) while windows are added leaves that thread without frames: a paused
 * Choreographer's next frame goes to one looper only (the main one), so each window's first layout
 * holds the thread's queue (a sync barrier), and the release queued behind it never runs. Such a thread
 * is quit.
 */
fun <T : Activity> ActivityController<T>.destroyAndSettle(): ActivityController<T> {
    destroy()
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    Thread.getAllStackTraces().keys.filter { it.name == "garromex-touch" }.forEach {
        it.join(5_000)
        if (it.isAlive) { (it as? HandlerThread)?.quit(); it.join(1_000) }
    }
    FeatureTips::class.java.getDeclaredField("scheduler").apply { isAccessible = true }.set(null, null)
    return this
}
