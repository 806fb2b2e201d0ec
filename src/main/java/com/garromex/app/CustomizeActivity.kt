package com.garromex.app

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.AppBackdrop
import com.garromex.app.companion.ui.BackgroundTasksOver
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.CustomizeHost
import com.garromex.app.companion.ui.CustomizePreview
import com.garromex.app.companion.ui.CustomizeWizard
import com.garromex.app.companion.ui.InventedCompanion
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OverlayStack
import com.garromex.app.companion.ui.SnowOver
import com.garromex.app.companion.ui.theme.AppTheme
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookSlot

/**
 * The customize wizard as its own full screen. It hosts the wizard's sheets and
 * overlays, shows a live preview on a second screen when one is available, and
 * maps remote keys to wizard navigation.
 */
class CustomizeActivity : ComponentActivity() {
  private lateinit var wizard: CustomizeWizard

  private val back = CompanionBack()

  private val overlays = OverlayStack()

  private val snapshot: SnapshotView by lazy { InventedCompanion.snapshot() }

  private var twoScreens by mutableStateOf(false)
  private val second: LauncherSecondScreen by lazy {
    LauncherSecondScreen(this) { AppBackdrop(); CustomizePreview(wizard, snapshot, Modifier.fillMaxSize(), false, InventedCompanion.itemNames) }
  }

  /** Which look slot a picked image goes into. */
  private var pictureFor = LookSlot.APP

  private val pickPicture = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) addPicture(uri) }

  /** Reads the picked image on a background thread, then stores it on the UI thread. */
  private fun addPicture(uri: Uri) {
    // The slot is read before the thread starts, so a later pick for the other slot can't redirect
    // this image.
    val slot = pictureFor
    Thread {
      // Decoding runs off the UI thread. A failure is kept as a Result so it can be reported on
      // the UI thread.
      val picked = runCatching { LookPictures.pick(this, uri) }
      runOnUiThread {
        // mapCatching sends a read failure and a store failure down the same toast path.
        picked.mapCatching { CustomLook.setPicture(slot, it.bytes, it.animated) }.onFailure {
          Toast.makeText(this, if (it is LookImportError) tr(it.en, it.arg.orEmpty()) else tr("That file couldn't be read."), Toast.LENGTH_LONG).show()
        }
        // Runs whether or not the picture was stored, so the wizard refreshes either way.
        wizard.changed()
      }
    }.start()
  }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    InventedCompanion.install()
    wizard = CustomizeWizard(prefs = Prefs(this))
    wizard.addPicture = { forCompanion -> pictureFor = if (forCompanion) LookSlot.COMPANION else LookSlot.APP; pickPicture.launch(arrayOf("image/*")) }
    setContent { AppTheme { SnowOver { BackgroundTasksOver { Root() } } } }
  }

  override fun onResume() {
    super.onResume()
    OptionColors.inGame = false
    // onPause uninstalls, so every resume has to install again.
    InventedCompanion.install()
    // Short-circuit: show() runs only when two screens are allowed and this is the main display.
    // twoScreens is true only if show() reports success.
    twoScreens = !Prefs(this).singleScreen && Screens.isOnMainDisplay(this) && second.show()
  }

  override fun onPause() { super.onPause(); InventedCompanion.uninstall() }

  /**
   * With the second screen gone, clearing the flag lets key 99 toggle the fullscreen preview
   * again.
   */
  override fun onStop() { super.onStop(); second.dismiss(); twoScreens = false }

  override fun onDestroy() { super.onDestroy(); InventedCompanion.uninstall() }

  /**
   * Remote keys 99, 100, 102, 103 and 108 drive the wizard while no overlay is
   * open and are consumed here; every other key goes to the framework.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val key = event.keyCode
    val player = key == 99 || key == 100 || key == 102 || key == 103 || key == 108
    // While an overlay is open, these keys go to the framework so the overlay can handle them.
    if (!player || overlays.isOpen) return super.dispatchKeyEvent(event)
    // Only the first down of a press acts. Repeats and key-ups are still consumed below.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) when (event.keyCode) {
      // The fullscreen preview only toggles on a single screen.
      99 -> if (!twoScreens) wizard.fullPreview = !wizard.fullPreview
      100 -> wizard.toggleBefore()
      // On the first page back goes through the companion's back stack; elsewhere it steps back a page.
      102 -> if (wizard.first) back.back() else wizard.back()
      103 -> wizard.next()
      108 -> wizard.goTo(wizard.steps.lastIndex) // last page
    }
    return true
  }

  @Composable private fun Root() {
    // Back closes the top overlay first, then steps back through the companion's
    // layers; once nothing is left it leaves the screen.
    BackHandler {
      // dismissTop and back.back both return false when they have nothing left to close.
      if (!overlays.dismissTop() && !back.back()) finish()
    }
    CustomizeHost(wizard, snapshot, twoScreens, back = back, overlays = overlays, onClose = ::finish, itemNames = InventedCompanion.itemNames)
  }
}
