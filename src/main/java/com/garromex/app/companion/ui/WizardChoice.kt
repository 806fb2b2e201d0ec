/*
 * One option of a wizard question, holding its label, whether it is selected, an optional font and
 * art, and the callback run when it is chosen.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.ui.theme.FontChoice

class WizardChoice(
    val label: String,
    val selected: Boolean,
    val font: FontChoice? = null,
    val art: WizardArt? = null,
    val action: Boolean = false,
    val blocked: Boolean = false,
    val onSelect: () -> Unit,
)
