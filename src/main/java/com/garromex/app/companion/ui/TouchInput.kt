package com.garromex.app.companion.ui

import com.garromex.app.companion.TouchButton

/**
 * Callbacks through which a companion receives touch input: [onKeys] with the
 * held keys and the held turbo buttons' bits, [onAction] for a touch button's held
 * state, and [onPress]. Every callback defaults to doing nothing.
 */
class TouchInput(
    val onKeys: (held: Int, turboHeld: Int) -> Unit = { _, _ -> },
    val onAction: (TouchButton, held: Boolean) -> Unit = { _, _ -> },
    val onPress: () -> Unit = {},
)
