/*
 * Three display options, each holding a label obtained from tk.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class TouchShow(val label: String) { AUTO(tk("AUTO")), ALWAYS(tk("ALWAYS")), NEVER(tk("NEVER")) }
