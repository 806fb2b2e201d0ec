/*
 * Keys each launcher list item by passing its index and file to key.
 */
package com.garromex.app

import java.io.File

private class LauncherItemKey(
    private val key: (Int, File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
