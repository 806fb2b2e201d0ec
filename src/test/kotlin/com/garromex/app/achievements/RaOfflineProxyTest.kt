/*
 * Stores a login token and a proxy pin that names an app absent from the test environment. It then
 * checks that RaOfflineProxy treats the proxy as not chosen, does not ask, and sets no proxy host
 * on the RetroAchievements account. Finally, decline must clear the pin and record the refusal.
 */
package com.garromex.app.achievements

import com.garromex.app.Prefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RaOfflineProxyTest {
    @Test
    fun aPinForAnAppThatIsGoneSendsAchievementsStraightToTheSite() {
        val context = RuntimeEnvironment.getApplication()
        Prefs(context).apply { raToken = "token"; raProxyPin = "com.raofflineproxy:00ff" }
        assertFalse(RaOfflineProxy.isChosen(context))
        assertFalse(RaOfflineProxy.shouldAsk(context))
        RaOfflineProxy.applyForSession(context)
        assertNull(RetroAchievements.account.proxyHost)
        RaOfflineProxy.decline(context)
        assertNull(Prefs(context).raProxyPin)
        assertTrue(Prefs(context).raProxyDeclined)
    }
}
