package com.garromex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Icon
import java.io.File

/**
 * Pins a home-screen shortcut that opens a ROM through [LaunchActivity].
 *
 * The launcher owns the result (it decides whether to add the shortcut), so a
 * `true` here means the request was accepted, not that anything landed.
 */
object HomeShortcut {
    private const val MAX_LABEL = 25 // short-label length cap

    private const val ICON_PX = 256

    /** @return whether the launcher took the request. */
    fun request(context: Context, rom: File, label: String, cover: File): Boolean {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return false

        // Without pin support this returns false before any cover is decoded.
        if (!manager.isRequestPinShortcutSupported) return false

        // A shortcut intent must carry an action, or build() throws.
        val intent = Intent(context, LaunchActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("rom", rom.absolutePath)
        // The id comes from the path's hash, so pinning the same ROM again reuses one id; an empty
        // label falls back to the file name.
        val shortcut = ShortcutInfo.Builder(context, "rom:${rom.absolutePath.hashCode()}")
            .setShortLabel(label.take(MAX_LABEL).ifEmpty { rom.nameWithoutExtension.take(MAX_LABEL) })
            .setLongLabel(label.ifEmpty { rom.nameWithoutExtension })
            .setIcon(
                iconOf(cover)?.let { Icon.createWithBitmap(it) }
                    ?: Icon.createWithResource(context, R.mipmap.ic_launcher),
            )
            .setIntent(intent)
            .build()

        // A launcher that throws counts as a refusal.
        return runCatching { manager.requestPinShortcut(shortcut, null) }.getOrDefault(false)
    }

    /** The cover, center-cropped square and scaled to [ICON_PX]. */
    private fun iconOf(cover: File): Bitmap? {
        if (!cover.isFile) return null

        // An unreadable or undecodable cover yields null, and the app launcher icon is used
        // instead.
        val source = runCatching { BitmapFactory.decodeFile(cover.path) }.getOrNull() ?: return null
        val edge = minOf(source.width, source.height)
        val out = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)

        // Center crop, e.g. a 400x300 cover gives edge 300 and source rect (50, 0, 350, 300),
        // scaled to 256x256.
        Canvas(out).drawBitmap(
            source,
            Rect(
                (source.width - edge) / 2,
                (source.height - edge) / 2,
                (source.width + edge) / 2,
                (source.height + edge) / 2,
            ),
            Rect(0, 0, ICON_PX, ICON_PX),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // Only the scaled copy is returned, so the decoded source is freed here.
        source.recycle()

        return out
    }
}
