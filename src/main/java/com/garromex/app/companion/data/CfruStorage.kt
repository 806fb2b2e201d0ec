package com.garromex.app.companion.data

/** Addresses of CFRU's storage and tables. */
data class CfruStorage(
    val storage: Long,
    val extraBoxes: List<Long>,
    val movesTable: Long,
    val expTables: Long,
)
