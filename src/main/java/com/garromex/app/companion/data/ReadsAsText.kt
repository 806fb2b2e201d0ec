package com.garromex.app.companion.data

/** Whether a decoded game string reads as text: not blank, with no control or undecodable characters. */
fun String.readsAsText(): Boolean = isNotBlank() && none { it.isISOControl() || it == '\uFFFD' }
