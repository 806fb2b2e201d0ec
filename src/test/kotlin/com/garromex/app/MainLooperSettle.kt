package com.garromex.app

import java.util.concurrent.TimeUnit
import javax.annotation.Priority
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper over the next frames when each Robolectric test ends, before Robolectric
 * clears it (resets run by priority, this one first; META-INF/services names it). Compose posts its
 * work to one main dispatcher (AndroidUiDispatcher.Main) for all the tests of a sandbox: a state
 * written or a tap made at a test's end posts the snapshot notice and the frame there; cleared
 * unrun, they leave the dispatcher marked as having both pending for good, and no composition of a
 * later test recomposes.
 */
@Priority(Int.MAX_VALUE)
class MainLooperSettle : ShadowProvider {
    override fun reset(classTracker: ClassTracker) = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    override fun getProvidedPackageNames(): Array<String> = emptyArray()

    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}
