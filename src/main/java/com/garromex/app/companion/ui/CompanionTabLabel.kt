package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tr

/** The label of a companion tab on the bar and in the customize pages: its id, translated. */
fun companionTabLabel(id: String): String = tr(id)
