package com.garromex.app.companion.ui

/** A feature hint: its title, its body text and the label for trying it. */
internal data class FeatureTip(val title: String, val body: String, val tryLabel: String)
