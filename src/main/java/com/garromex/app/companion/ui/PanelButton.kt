package com.garromex.app.companion.ui

/** A panel button: its label, whether it is enabled, and its action. */
internal class PanelButton(val label: String, val enabled: Boolean, val onClick: () -> Unit)
