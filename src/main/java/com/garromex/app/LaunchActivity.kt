package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garromex.app.cloud.Cloud
import java.io.File

/**
 * The launcher entry (MAIN/LAUNCHER, Theme.GarroMex.Launch). A pinned ROM shortcut
 * ([HomeShortcut]) arrives here as ACTION_VIEW with the ROM's path in the "rom" extra and opens
 * that game; every other start, and a shortcut whose ROM is gone, opens the library.
 */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rom = intent?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.getStringExtra("rom")?.let(::File)?.takeIf { it.isFile }
        val go = {
            startActivity(
                if (rom != null) LibraryActivity.gameIntent(this, rom)
                else Intent(this, LibraryActivity::class.java),
            )
            finish()
        }
        // A game is opened once the cloud, where sync runs, has answered (on the main thread).
        if (rom != null) Cloud.beforeLaunch(this, rom) { _, _ -> go() } else go()
    }
}
