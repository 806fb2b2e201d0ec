package com.garromex.app.companion.data

/**
 * ROM 内道具描述表的结构：从 [base] 起每条记录占 [stride] 字节，描述指针在 [descOff]。
 * [count] 默认无界；[next] 串联后续的表。
 */
data class ItemDescTable(
    val base: Long,
    val stride: Int,
    val descOff: Int,
    val idOff: Int = -1,
    val first: Int = 0,
    val count: Int = Int.MAX_VALUE,
    val next: ItemDescTable? = null,
)
