/*
 * Generic over the item type N. It stores text with a change callback that takes a nullable
 * String, an optional hint, flags, a list of N and several Ints. On each call it forwards them
 * with the Composer and Int to gbaMenuContent8.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda8<N>(
    private val text: String,
    private val onChange: (String?) -> Unit,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val hint: String?,
    private val enabled: Boolean,
    private val count: Int,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val items: List<N>,
    private val flagC: Boolean,
    private val a: Int,
    private val b: Int,
    private val c: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        gbaMenuContent8(
    text,
    onChange,
    metrics,
    modifier,
    hint,
    enabled,
    count,
    flagA,
    flagB,
    items,
    flagC,
    a,
    b,
    c,
    p1,
    p2,
)
    }
}
