/*
 * Holds one mission's index, state, value, text address and optional counts and item flags.
 */
package com.garromex.app.companion.data

data class Mission(
    val index: Int,
    val state: MissionState,
    val value: Int,
    val text: Long,
    val number: Long?,
    val remaining: Long?,
    val items: List<Boolean> = emptyList(),
    val category: Int = 0,
)
