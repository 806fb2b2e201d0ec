package com.garromex.app

// A button hint in the legend bar: the button, its label, and the action on tap.
class LegendEntry(val button: String, val label: String, val onClick: () -> Unit)
