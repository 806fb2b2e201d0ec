package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tr

/** A type's name as shown: the type name in the app's language. */
fun typeLabel(type: String): String = tr(type)
