/*
 * Wraps the activity as a no-argument function that returns its appearance library, queried anew
 * on every invocation.
 */
package com.garromex.app

import com.garromex.app.companion.data.AppearanceAssets

internal class AppearanceSourcesProvider(
    private val activity: GarroMexActivity,
) : (() -> List<AppearanceAssets.Source>) {
    override fun invoke(): List<AppearanceAssets.Source> = activity.appearanceLibrary()
}
