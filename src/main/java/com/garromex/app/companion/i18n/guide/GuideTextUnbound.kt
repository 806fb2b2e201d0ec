package com.garromex.app.companion.i18n.guide

import com.garromex.app.companion.i18n.Tr

/**
 * Unbound's guide text, localized, keyed by its English text. The tree holds no rows for it, so it
 * is empty and Unbound's guide shows in English.
 */
val guideTextUnbound: Map<String, Tr> = emptyMap()
