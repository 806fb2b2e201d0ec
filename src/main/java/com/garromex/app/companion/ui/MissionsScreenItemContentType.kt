/*
 * Returns the content type for a lazy-list index by applying contentType to the mission at that
 * index.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Mission

class MissionsScreenItemContentType(private val contentType: (Mission) -> Any?, private val items: List<Mission>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
