package com.garromex.app.companion.ui

/** A panel button: its label, whether it is enabled, and its action. */
private class PanelButton(val label: String, val enabled: Boolean, val onClick: () -> Unit)
