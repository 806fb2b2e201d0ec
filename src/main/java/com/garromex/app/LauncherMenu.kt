/*
 * Holds a menu's items and a Compose-observable cursor. move wraps around the list, while
 * moveColumn jumps by whole columns.
 */
package com.garromex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

class LauncherMenu(val title: String, val items: List<Item>) {
    class Item(val label: String, val icon: ImageVector? = null, val danger: Boolean = false,
               val opens: Boolean = false,
               val pixel: List<String>? = null, val onClick: () -> Unit)

    var cursor by mutableIntStateOf(0)
    // How many items stack above each other in a column.
    var rows by mutableIntStateOf(items.size)

    fun move(delta: Int) {
        /**
         * Adding the size before the second modulo keeps negative steps in range. For example,
         * cursor 0, delta -1 and 4 items gives 3.
         */
        cursor = ((cursor + delta) % items.size + items.size) % items.size
    }

    fun moveColumn(delta: Int) {
        // When one column holds every item, there is no other column to jump to.
        if (rows >= items.size) return
       // Clamps instead of wrapping. For example, cursor 3, rows 3 and delta 1 on five items gives
       // 6, which lands on 4.
       cursor = (cursor + delta * rows).coerceIn(0, items.lastIndex)
    }
 }
