/*
 * Runs BugReports against a local StubServer. A send to a path the server does not serve queues
 * the report. A flush against the collector's path then empties the queue and records, in the
 * history, the code the server received. The endpoint in place before the test is saved and put
 * back afterwards.
 */
package com.garromex.app.diag

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.garromex.app.BugReports
import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportSendTest {
    private val server = StubServer()
    private val context: Context = RuntimeEnvironment.getApplication()

    private val endpoint = BugReports.endpoint

    @After fun stop() { BugReports.endpoint = endpoint; server.close() }

    @Test
    fun aQueuedReportIsFlushedOnceTheCollectorAnswers() {
        BugReports.endpoint = "${server.base}/nowhere/"
        val result = BugReports.send(context, BugReports.build(context, BugKind.CRASH, ""))
        // The unanswered endpoint leaves the report queued, giving a count of one.
        assertTrue(result is BugReportSendResult.Queued)
        assertEquals(1, BugReports.queuedCount(context))

        BugReports.endpoint = "${server.base}/api/bug-reports/v1/"
        BugReports.flushQueued(context)
        // The flush waits 15 s on its own thread before it sends.
        val until = System.currentTimeMillis() + 30_000
        // Polls every 200 ms for up to 30 s, twice the flush's stated delay, since the send runs
        // off the test thread.
        while (BugReports.queuedCount(context) > 0 && System.currentTimeMillis() < until) Thread.sleep(200)
        assertEquals(0, BugReports.queuedCount(context))
        // single() also checks that the server received exactly one report, so the flush sent it
        // once.
        assertEquals(listOf(server.reports.single().code), BugReports.history(context).map { it.code })
    }
}
