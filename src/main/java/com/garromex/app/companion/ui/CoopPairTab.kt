/*
 * Lists the three pairing tabs, each carrying its label string.
 */
package com.garromex.app.companion.ui

enum class CoopPairTab(val label: String) { ROOM("YOUR ROOM"), JOIN("JOIN"), NEARBY("NEARBY") }
