/*
 * Holds a titled list of WizardChoice options, a multi flag and an optional note.
 */
package com.garromex.app.companion.ui

class WizardQuestion(
    val title: String,
    val choices: List<WizardChoice>,
    val multi: Boolean = false,
    val note: String? = null,
)
