/*
 * Wraps one badge URL as a suspending loader that ignores its coroutine scope and returns
 * AchievementBadges.load(url), which may be null.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class AchievementBadgeBitmapLoader(private val url: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = AchievementBadges.load(url)
}
