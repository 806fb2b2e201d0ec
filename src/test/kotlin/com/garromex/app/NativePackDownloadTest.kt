/*
 * Checks that NativePacks.download fetches a gzipped library and unpacks it. It keeps the library
 * only when it matches the hash and size recorded in its Pack. Each test serves bytes through
 * putPack and builds a Pack from the hash and compressed size that putPack returns. It then
 * downloads and inspects ready and file. The server closes after each test.
 */
package com.garromex.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativePackDownloadTest {
    private val server = StubServer()
    private val context: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = server.close()

    @Test
    fun packIsGunzippedCheckedAndKeptUnderItsFinalName() {
        // The bytes repeat every 251, so the library is not one value and a wrongly placed byte
        // would fail the comparison.
        val lib = ByteArray(200_000) { (it % 251).toByte() }
        val (sha, gzSize) = server.putPack("/dl/v1/libcore.so.gz", lib)
        val pack = NativePacks.Pack("pc-core", "libcore.so", "${server.base}/dl/v1/libcore.so.gz", sha, lib.size.toLong(), gzSize)
        var last = 0f

        NativePacks.download(context, pack) { last = it }

        assertTrue(NativePacks.ready(context, pack))
        assertArrayEquals(lib, NativePacks.file(context, pack).readBytes())
        // The last progress value handed to the callback must be above 0.9, so progress reaches
        // the end.
        assertTrue(last > 0.9f)
    }

    @Test
    fun packWhoseHashDiffersIsRefusedAndLeavesNoFile() {
        val (_, gzSize) = server.putPack("/dl/v1/other.so.gz", ByteArray(5000) { 1 })
        // The hash given is not the served content's, so the download must throw Failed and leave
        // nothing under the final name.
        val pack = NativePacks.Pack("pc-core", "other.so", "${server.base}/dl/v1/other.so.gz", "0".repeat(64), 5000, gzSize)

        val failed = runCatching { NativePacks.download(context, pack) {} }.exceptionOrNull()

        assertTrue(failed is NativePacks.Failed)
        assertFalse(NativePacks.file(context, pack).exists())
    }
}
