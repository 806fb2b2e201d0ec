package com.garromex.app.companion.ui.theme

/**
 * A look pack or font this app won't take. [en] is the English text of the
 * problem; when [arg] is given it fills in the text's `{0}`.
 */
class LookImportError(
    val en: String,
    val arg: String? = null,
) : Exception(arg?.let { en.replace("{0}", it) } ?: en)
