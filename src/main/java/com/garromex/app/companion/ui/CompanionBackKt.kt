@file:JvmName("CompanionBackKt")

package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so handlers composed without a provider register nothing instead of failing.
 */
internal val LocalCompanionBack = staticCompositionLocalOf<CompanionBack?> { null }

/** Registers one screen's worth of back behavior with the stack driven by the
 *  system back gesture/button. Does nothing when no [CompanionBack] is provided. */
@Composable
internal fun CompanionBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    LocalCompanionBack.current?.Handler(enabled, onBack)
}
