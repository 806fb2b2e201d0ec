package com.garromex.app.companion.coop

/** A decoded coop message (type + payload). */
class CoopMessage(val type: Int, val payload: ByteArray)
