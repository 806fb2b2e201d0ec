package com.garromex.app.companion.ui

/**
 * Holder for the grouping step callback.
 */
internal class GroupStep {
    /**
     * Advances one step for the given value and returns its result; null until set.
     */
    var step: ((Int) -> Boolean)? = null
}
