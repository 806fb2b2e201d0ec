package com.garromex.app.companion.ui

/** One segment of a group: its in-group index, and whether it is the group's first and its last. */
class ListSegment(val index: Int, val first: Boolean, val last: Boolean)
