/*
 * Groups four composable row slots, label, stat, iv and ev; cells returns them in that order,
 * building a new list on each read.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class StatCells(
    val label: @Composable RowScope.() -> Unit,
    val stat: @Composable RowScope.() -> Unit,
    val iv: @Composable RowScope.() -> Unit,
    val ev: @Composable RowScope.() -> Unit,
) { val cells get() = listOf(label, stat, iv, ev) }
