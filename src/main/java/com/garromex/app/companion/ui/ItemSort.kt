/*
 * Lists four bag sort orders, each with a label produced by tk.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** Bag sort orders. */
internal enum class ItemSort(val label: String) {
    DEFAULT(tk("Default")),
    NAME(tk("Name")),
    TYPE(tk("Type")),
    COUNT(tk("Count")),
}
