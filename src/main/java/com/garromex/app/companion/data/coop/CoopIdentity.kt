package com.garromex.app.companion.data.coop

/**
 * The other trainer's name, gender and OT id.
 */

class CoopIdentity(
    val name: ByteArray,
    val gender: Int,
    val otId: Int,
)
