package com.garromex.app.companion

/**
 * Which center operations are supported: heal, nickname, forget and relearn.
 */
data class CenterSupport(val heal: Boolean, val nickname: Boolean, val forget: Boolean, val relearn: Boolean)
