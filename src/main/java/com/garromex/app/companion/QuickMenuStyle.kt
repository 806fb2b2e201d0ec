package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** How the quick menu is laid out when summoned. */
enum class QuickMenuStyle(val label: String) { RING(tk("RING")), GRID(tk("GRID")) }
