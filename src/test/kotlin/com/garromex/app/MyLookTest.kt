/*
 * Tests SettingsActivity's MY LOOK page: adding and deleting a theme pack, refusing a theme file
 * without a color, and setting the app background picture. Each test starts the activity, taps
 * through to a document picker, answers the picker with a file from a temporary folder, and waits
 * for the result dialog. The chosen theme and the custom look live in AppColors.chosen and
 * CustomLook, global state that outlives a test. For that reason the theme worn when the class is
 * instantiated is captured, and restore puts it back and removes any app picture after each test.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.pickTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyLookTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read when the test instance is created, before any test imports a theme, so restore can put
     * back the earlier choice.
     */
    private val worn = AppColors.chosen
    /**
     * Built here and set up by each test; restore tears it down after every test.
     */
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)

    /** An imported theme is worn at once: the theme worn before the test is put back, the app's picture removed, and the screen closed. */
    @After fun restore() {
        pickTheme(worn)
        // Removal is only attempted when a picture is present.
        if (CustomLook.hasPicture(LookSlot.APP)) CustomLook.removePicture(LookSlot.APP)
        controller.pause().stop().destroyAndSettle()
    }

    @Test
    fun aThemePackAddedThroughMyLookIsListedAndDeleted() {
        val pack = File(tmp.root, "sea glass theme.zip")
        // The pack is a zip with one theme.json entry giving name, color and darkPage; the name is
        // then listed upper-cased as SEA GLASS.
        ZipOutputStream(pack.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("theme.json"))
            zip.write("""{"name":"Sea Glass","color":"#2E9CDB","darkPage":true}""".toByteArray())
            zip.closeEntry()
        }
        val activity = controller.setup().get()

        activity.tapText("MY LOOK")
        activity.tapText("ADD A THEME")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pack)))
        waitFor { "THEME ADDED" in activity.upperTexts() }
        val theme = CustomLook.themes.single { it.label == "SEA GLASS" }
        // An imported theme is worn at once, so its id is now the chosen one.
        assertEquals(theme.id, AppColors.chosen.id)
        // The theme is stored as theme-<id>.json under files/look/themes, and deleting it must
        // remove that file.
        val json = File(RuntimeEnvironment.getApplication().filesDir, "look/themes/theme-${theme.id}.json")
        assertTrue(json.isFile)
        activity.tapText("OK")
        assertTrue(activity.upperTexts().toString(), "SEA GLASS" in activity.upperTexts())

        // Its page deletes it, behind a confirm.
        activity.tapText("SEA GLASS")
        activity.tapText("DELETE THEME")
        // Deleting asks for confirmation; only after REMOVE does the page return to the list with
        // ADD A THEME.
        activity.tapText("REMOVE", last = true)
        waitFor { "ADD A THEME" in activity.upperTexts() }
        assertFalse(activity.upperTexts().toString(), "SEA GLASS" in activity.upperTexts())
        assertTrue(CustomLook.themes.none { it.id == theme.id })
        assertFalse(json.exists())
    }

    @Test
    fun aBareThemeFileWithoutAColorIsRefusedWithItsReason() {
        // The file has a name but no color key, so it must be refused with that reason shown.
        val file = File(tmp.root, "half.json").apply { writeText("""{"name":"Half"}""") }
        val activity = controller.setup().get()
        val before = CustomLook.themes
        activity.tapText("MY LOOK")
        activity.tapText("ADD A THEME")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { "NOT A THEME" in activity.upperTexts() }
        assertTrue(activity.upperTexts().toString(), "THE THEME HAS NO COLOR" in activity.upperTexts())
        // before holds the theme list from before the pick, so equality shows the refused file
        // added nothing.
        assertEquals(before, CustomLook.themes)
    }

    /** A PNG of [w] by [h] pixels, picked for APP BACKGROUND through MY LOOK's document picker. */
    private fun pickAppPicture(w: Int, h: Int): SettingsActivity {
        val png = File(tmp.root, "picture.png")
        // A blank bitmap saved as PNG at quality 100; only its size matters to these tests.
        png.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = controller.setup().get()
        activity.tapText("MY LOOK")
        activity.tapText("APP BACKGROUND")
        activity.tapText("CHOOSE A PICTURE")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        return activity
    }

    @Test
    fun aPicturePickedInMyLookIsKeptScaledToTheScreenAndWornBehindTheApp() {
        // 2560 by 320 has an 8:1 ratio, so it keeps that ratio when scaled to the screen's 1280 px
        // edge.
        val activity = pickAppPicture(2560, 320)
        waitFor { "PICTURE SET" in activity.upperTexts() }
        // Kept in the look's folder under its slot's name, sampled down to the screen's edge (1280 px, the least).
        val kept = File(RuntimeEnvironment.getApplication().filesDir, "look").listFiles()!!.single { it.name.startsWith("app-background.") }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(kept.path, bounds)
        // Both sides are halved: 2560 / 2 = 1280 and 320 / 2 = 160.
        assertEquals(1280 to 160, bounds.outWidth to bounds.outHeight)
        // It is what paints behind the app's pages, and the page says so.
        assertEquals(kept, File(CustomLook.appPicture!!.file.toString()))
        activity.tapText("OK")
        assertTrue(activity.upperTexts().toString(), "MY PICTURE" in activity.upperTexts())
    }

    @Test
    fun aPictureUnderSixteenPixelsIsRefusedWithItsReasonAndNothingIsKept() {
        // 8 by 8 is below the 16-pixel minimum on each side.
        val activity = pickAppPicture(8, 8)
        waitFor { "NOT A PICTURE" in activity.upperTexts() }
        assertTrue(activity.upperTexts().toString(), "THAT PICTURE IS TOO SMALL (16 PIXELS AT LEAST)" in activity.upperTexts())
        assertFalse(CustomLook.hasPicture(LookSlot.APP))
        // After the refusal the background stays at its default and no app-background file is left
        // in the look folder.
        assertEquals(LookBackground.DEFAULT, CustomLook.appBackground)
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "look").listFiles().orEmpty().none { it.name.startsWith("app-background.") })
    }
}
