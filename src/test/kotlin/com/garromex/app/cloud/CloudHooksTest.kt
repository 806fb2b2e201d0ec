package com.garromex.app.cloud

import android.os.Looper
import com.garromex.app.AndroidFonts
import com.garromex.app.GarroMexActivity
import com.garromex.app.LibraryActivity
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.destroyAndSettle
import com.garromex.stubs.FirebaseStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudHooksTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = FirebaseStub()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() { Cloud.site = ""; server.close() }

    @Test
    fun aGamePlayedFromTheLibraryStartsAndClosesWithoutACloudCallWhileTheGatesStayShut() {
        // The site points at the stand-in; the marker, the project configuration and the signing
        // certificate keep the cloud shut, so the launch, start and close hooks ask it nothing.
        Cloud.site = server.base
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile("quest.gba").apply { writeBytes(ByteArray(0x400)) }
        // Not made visible: the library's cover over the launch needs a drawn window (GraphicsMode NATIVE).
        val library = Robolectric.buildActivity(LibraryActivity::class.java).create().start().postCreate(null).resume()
        try {
            assertFalse(Cloud.active(library.get()))
            library.get().play(rom)
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(library.get()).nextStartedActivity
            assertEquals("com.garromex.app.GarroMexActivity", intent.component?.className)
            Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup().pause().stop().destroyAndSettle()
        } finally {
            library.pause().stop().destroyAndSettle()
        }
        Cloud.settle()
        assertNull(Cloud.openGame)
        assertEquals(0, server.requests)
    }
}
