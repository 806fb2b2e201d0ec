package com.garromex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.cheats.CheatParser
import com.garromex.app.cheats.MgbaCheatParser
import com.garromex.app.cloud.Cloud
import com.garromex.app.companion.DsCore
import com.garromex.app.companion.SharedStartup
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.onGameIdentified
import com.garromex.app.companion.kits.OfficialKitIndex
import com.garromex.app.companion.kits.OfficialKitUpdater
import com.garromex.app.companion.ui.AchievementBadges
import com.garromex.app.companion.ui.AreaMapChoice
import com.garromex.app.companion.ui.DeviceDates
import com.garromex.app.companion.ui.DocsSources
import com.garromex.app.companion.ui.MapOpensOn
import com.garromex.app.companion.ui.PictureCodec
import com.garromex.app.companion.ui.SkinImages
import com.garromex.app.companion.ui.theme.AnimatedPictures
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.n3ds.N3dsNative
import java.util.Date
import okio.Path.Companion.toOkioPath

/**
 * App-wide setup, run once before any activity. Installs the platform implementations the shared
 * code uses and the emulator-core selector.
 */
class GarroMexApp : Application() {
    // Shared preferences hold their listeners weakly: this keeps the host settings' one alive.
    private var hostsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Diagnostics, the stall watch and the queued-report flush run before any other setup step
     * here.
     */
    override fun onCreate() {
        super.onCreate()
        val ctx: Context = this
        // Each outside host's base URL from its setting, now and whenever a host_ setting changes.
        applyHosts(Prefs(ctx))
        hostsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.startsWith("host_")) applyHosts(Prefs(ctx))
        }.also { getSharedPreferences("garromex", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(it) }
        Diagnostics.start(ctx)
        UiStallWatch.start(ctx) // watch for UI stalls
        BugReports.flushQueued(ctx) // send any reports queued on an earlier run
        GpuClocks.init(ctx)
        N3dsNative.attach(ctx)
        FeatureFlags.applyBatches(ctx)
        // mGBA is the default core.
        EmulatorCore.current = MgbaEmulatorCore
        // Route the shared code's log lines to logcat: warnings with their throwable, the rest as info.
        Logs.sink = { tag, warn, msg, t ->
            if (warn) Log.w(tag, msg, t) else Log.i(tag, msg)
        }
        val prefs = Prefs(ctx)
        // "First launch" = the install time matches the last-update time.
        val firstLaunch = try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // An update changes lastUpdateTime but not firstInstallTime, so only an install that
            // was never updated counts as a first launch.
            pi.firstInstallTime == pi.lastUpdateTime
        } catch (_: Throwable) {
            // If the package lookup fails, the launch is treated as not the first.
            false
        }
        AnimatedPictures.host = AndroidAnimatedPictures()
        val d = filesDir.toOkioPath()
        SharedStartup
            .installLookAndPrefs(d, prefs, firstLaunch, DevicePerformance.looksWeak(ctx))
        // Install the per-platform docs resolver (the in-app viewer reads it).
        DocsSources.current = StoreDocsSource(ctx)
        // Fonts for the shared theme, read through this.
        FontSource.current = AndroidFonts(ctx)
        // Hand the shared UI the Android implementations of its platform seams: picture decoding and
        // the device's time format.
        PictureCodec.current = AndroidPictures
        DeviceDates.current =
            object : DeviceDates by JvmDeviceDates {
                // Only shortTime is overridden, so it follows the device's 12/24-hour setting;
                // everything else comes from JvmDeviceDates.
                override fun shortTime(epochMillis: Long): String =
                    DateFormat.getTimeFormat(ctx).format(Date(epochMillis))
            }
        // Cheat-code import uses the mGBA parser.
        CheatParser.current =
            MgbaCheatParser
        // Hand the saved area-map choice + zoom to the shared companion state, then write changes back.
        AreaMapChoice
            .load(MapOpensOn.of(prefs.mapOpensOn))
        AreaMapChoice.onChange = { prefs.mapOpensOn = it.id }
        // A stored zoom of 0 means unset, so load it as null
        AreaMapChoice
            .loadZoom(prefs.areaMapZoom.takeIf { it > 0f })
        // A cleared zoom (null) is stored as 0f, which the load above turns back into null, so the
        // round trip keeps it unset.
        AreaMapChoice.onZoomChange = { z ->
            prefs.areaMapZoom = z ?: 0f
        }
        AreaMapChoice
            .loadItems(prefs.mapItems)
        AreaMapChoice.onItemsChange = { it ->
            prefs.mapItems =
                it
        }
        Hotkeys.noStickClicks = noStickClicks() // no L3/R3 on a pad -> hide the stick "click" buttons
        // Count this app open.
        SharedStartup
            .countAppOpen(prefs)
        CrashReports.apply(prefs.crashReportsEnabled) // own crash reports, only when enabled
        GameVolume.load(prefs)
        AudioEffects.load(prefs)
        // Hand the achievements session its settings; it signs in again with a stored token.
        RetroAchievements.attach(prefs)
        // Achievement badges are kept in the cache, each fetched once.
        AchievementBadges.dir = cacheDir.toOkioPath() / "ra_badges"; AchievementBadges.download = BadgeDownloader
        // Skin pictures are decoded natively.
        SkinImages.decode = SkinBitmaps::decode
        // Tell the crash reports and diagnostics which game was detected.
        onGameIdentified = { kind, id ->
            CrashReports.gameIdentified(kind, id)
            Diagnostics.gameIdentified(kind, id)
        }
        SaveBackups.settings = SaveBackups.Settings
            .from(prefs)
        ScreenScraperClient
            .enabled = FeatureFlags.screenScraper(ctx)
        Cloud.init(ctx)
        FeatureFlags.applyBlocked(ctx)
        FeatureFlags.applyMysteryDungeon(ctx)
        FeatureFlags.applySaveEditorHacks(ctx)
        // Guarded so a failure here never stops the app from starting.
        runCatching { GameKitFiles.load(this) }
        DsCore.deviceWeak = DevicePerformance.looksWeak(ctx)
        DsCore.is64Bit =
            android.os.Process.is64Bit()
        // All three must hold. For example, a 32-bit process on a 64-bit device, or a primary ABI
        // other than arm64-v8a, gives false, as does any API level below 29.
        DsCore.bananaRuns =
            android.os.Process.is64Bit() &&
            Build.SUPPORTED_64_BIT_ABIS
                .firstOrNull() == "arm64-v8a" &&
            Build.VERSION.SDK_INT >= 29
    }

    // True when the device has no clickable sticks (no L3 / R3): a Retroid Pocket Classic by model
    // name, or when every real gamepad lacks the thumb-button keys. No gamepad found, or any
    // failure -> false (don't hide a button the user might have).
    private fun noStickClicks(): Boolean =
        try {
            // The model name must match exactly, ignoring case.
            if (Build.MODEL.equals("Retroid Pocket Classic", ignoreCase = true)) {
                true
            } else {
                // Counts only physical devices whose sources include every SOURCE_GAMEPAD bit and
                // that report BUTTON_A, so virtual or keyboard-only devices are ignored.
                val gamepads =
                    InputDevice
                        .getDeviceIds()
                        .toList()
                        .mapNotNull { InputDevice.getDevice(it) }
                        .filter { d ->
                            !d.isVirtual &&
                                (d.sources and InputDevice.SOURCE_GAMEPAD) ==
                                InputDevice.SOURCE_GAMEPAD &&
                                d.hasKeys(KeyEvent.KEYCODE_BUTTON_A)[0]
                        }
                // With no gamepad there is nothing to judge by, so the buttons stay shown.
                if (gamepads.isEmpty()) {
                    false
                } else {
                    // A pad counts as having clicks only if it reports both THUMBL and THUMBR. For
                    // example, a single pad with only THUMBL still makes this true.
                    gamepads.none { d ->
                        d
                            .hasKeys(
                                KeyEvent.KEYCODE_BUTTON_THUMBL,
                                KeyEvent.KEYCODE_BUTTON_THUMBR,
                            ).all { it }
                    }
                }
            }
        } catch (_: Throwable) {
            false
        }
}

/** Points each outside host's client at its setting in [p]. */
internal fun applyHosts(p: Prefs) {
    AppUpdater.site = p.hostReleases
    DocsApi.url = p.hostDocs
    NativePacks.site = p.hostPacks
    BugReports.endpoint = p.hostBugReports
    ScreenScraperClient.api = p.hostScreenScraper
    SharedSteamGridDbClient.api = p.hostSteamGridDb
    SharedRaBoxArt.site = p.hostRetroAchievements
    SharedRaBoxArt.media = p.hostRetroAchievementsMedia
    OfficialKitIndex.BASE_URL = p.hostKits
    OfficialKitUpdater.FILES_URL = p.hostKitFiles
    Cloud.site = p.hostCloud
}
