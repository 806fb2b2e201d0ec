/*
 * Turns a list position into its stored id and returns that id's content type.
 */
package com.garromex.app.companion.ui

private class PlacesListContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
