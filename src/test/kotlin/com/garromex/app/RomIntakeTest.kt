/*
 * Checks two guards of RomIntake. copyCapped copies a stream and returns its byte count only while
 * the count stays within the cap; it refuses longer input with RomPatchFlow.Refused. isOwn accepts
 * a file under the app's files dir and a content URI of the app's own updates provider, and
 * rejects other paths and authorities.
 */
package com.garromex.app

import android.net.Uri
import com.garromex.app.companion.ui.RomPatchFlow
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RomIntakeTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aCopyStopsAsTooBigPastItsCap() {
        val bytes = ByteArray(100_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        // Input exactly at the cap is copied in full, so the cap itself is allowed.
        assertEquals(100_000L, RomIntake.copyCapped(ByteArrayInputStream(bytes), out, 100_000))
        assertArrayEquals(bytes, out.toByteArray())
        // One byte over, 100 000 against a cap of 99 999, is refused.
        val refused = runCatching { RomIntake.copyCapped(ByteArrayInputStream(bytes), ByteArrayOutputStream(), 99_999) }
        assertTrue(refused.exceptionOrNull() is RomPatchFlow.Refused)
    }

    @Test
    fun onlyTheAppsOwnFilesAndProvidersCountAsOwn() {
        assertTrue(RomIntake.isOwn(context, Uri.fromFile(File(context.filesDir, "roms/a.gba"))))
        assertTrue(RomIntake.isOwn(context, Uri.parse("content://${context.packageName}.updates/x")))
        assertFalse(RomIntake.isOwn(context, Uri.fromFile(File("/sdcard/a.gba"))))
        assertFalse(RomIntake.isOwn(context, Uri.parse("content://com.other.files/x")))
    }
}
