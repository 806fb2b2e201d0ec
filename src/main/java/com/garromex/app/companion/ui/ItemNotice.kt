/*
 * Pairs a text message with one item id, plus an ok flag defaulting to true.
 */
package com.garromex.app.companion.ui

data class ItemNotice(val itemId: Int, val text: String, val ok: Boolean = true)
