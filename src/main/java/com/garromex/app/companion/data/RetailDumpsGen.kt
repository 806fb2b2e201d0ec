package com.garromex.app.companion.data

/** Known dumps and the byte ranges masked out before hashing. */
internal val RETAIL_DUMPS = listOf<RetailDump>(
    RetailDump("BPRE", 0, 15403806, listOf(196..201, 1120..1123, 1959972..1962279, 4283391..4283534, 7323320..7323707, 7447100..13631487), "", ""),
    RetailDump("BPRE", 1, 15403806, listOf(196..201, 1136..1139, 1960084..1962391, 4283503..4283646, 7323416..7323803, 7447196..13631487), "", ""),
    RetailDump("BPEE", 0, 14929745, listOf(196..201, 1136..1139, 3020896..3025451, 6194102..6194386, 10104932..10105395), "", ""),
)
