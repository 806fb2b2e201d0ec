package com.garromex.app

import com.garromex.app.diag.BugKind
import com.garromex.app.diag.BugReportSendResult
import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostSettingsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val before = prefs.hostBugReports

    @After fun stop() { prefs.hostBugReports = before; server.close() }

    @Test
    fun aBugReportGoesToTheCollectorItsHostSettingNames() {
        assertTrue(app is GarroMexApp)
        prefs.hostBugReports = "${server.base}/api/bug-reports/v1/"
        val result = BugReports.send(app, BugReports.build(app, BugKind.SOUND, "crackles in the intro"))

        val got = server.reports.single()
        assertEquals(BugReportSendResult.Done(got.code), result)
    }
}
