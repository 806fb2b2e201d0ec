/*
 * Gives every grid item the same null content type, reading items only to check the index.
 */
package com.garromex.app

import java.io.File

private class GridContentType(
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
