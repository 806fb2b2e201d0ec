package com.garromex.app.companion.data

import kotlin.ranges.IntRange

/** An extra Gen5 dex block: header address, magic, data address, set size, the species range it
 *  covers and the mapping from those species to national ids. */
class Gen5ExtraDex(
    val header: Long, val magic: String, val data: Long, val setBytes: Int,
    val species: IntRange, val national: (Int) -> Int,
)
