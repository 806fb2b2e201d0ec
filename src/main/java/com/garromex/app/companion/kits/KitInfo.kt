/*
 * Immutable value of id, name, author and version; equality compares all four.
 */
package com.garromex.app.companion.kits

data class KitInfo(val id: String, val name: String, val author: String, val version: Int)
