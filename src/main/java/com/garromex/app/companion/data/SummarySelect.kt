/*
 * A file-private holder for the mode, mon and newMove Ints.
 */
package com.garromex.app.companion.data

private data class SummarySelect(val mode: Int, val mon: Int, val newMove: Int)
