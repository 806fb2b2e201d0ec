/*
 * Builds a lazy list key function by passing each index and its achievement to the given key
 * lambda.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.Achievement

private class AchievementListKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Achievement>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
