package com.garromex.app

import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.OverlayStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An imported overlay removed on the settings' OVERLAY page leaves the store, and the game screen's pick of it falls back to none. */
@RunWith(RobolectricTestRunner::class)
class OverlayRemoveTest {
    @Test
    fun anImportedOverlayRemovedOnTheOverlayPageIsGoneAndUnpicked() {
        val app = RuntimeEnvironment.getApplication()
        val store = OverlayStore(File(AppStorage.root(app), "overlays"))
        // A lone PNG (signature, then an IHDR of 4 x 4) is an overlay named after its file.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13) + "IHDR".toByteArray() + byteArrayOf(0, 0, 0, 4, 0, 0, 0, 4)
        store.import(listOf(OverlayStore.Picked("ARCADE.png", png)))
        val id = store.list().single().id
        Prefs(app).overlay = OverlayChoice.Imported(id).key
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        try {
            activity.tapText("OVERLAY")
            activity.tapText("REMOVE")
            activity.tapText("ARCADE")
            activity.tapText("REMOVE", last = true)
            waitFor { store.list().isEmpty() }
            assertEquals(OverlayChoice.None.key, Prefs(app).overlay)
            assertTrue(activity.upperTexts().toString(), "NONE YET: IMPORT FILE BELOW" in activity.upperTexts())
        } finally {
            // Closed, so its window's composition leaves no frame or work for the later tests.
            controller.pause().stop().destroyAndSettle()
        }
    }
}
