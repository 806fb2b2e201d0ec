/*
 * Two focus values for the wizard: WHOLE, or TAB_BAR alone.
 */
package com.garromex.app.companion.ui

enum class WizardFocus { WHOLE, TAB_BAR }
