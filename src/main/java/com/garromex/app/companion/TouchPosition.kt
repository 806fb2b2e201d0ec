/*
 * Three vertical positions, each holding a label obtained from tk.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class TouchPosition(val label: String) { TOP(tk("TOP")), MIDDLE(tk("MIDDLE")), BOTTOM(tk("BOTTOM")) }
