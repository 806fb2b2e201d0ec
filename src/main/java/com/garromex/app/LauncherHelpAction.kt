/*
 * Callable wrapper that forwards each invocation to the coordinator's help, unchanged.
 */
package com.garromex.app

import com.garromex.app.companion.LibraryCoordinator

private class LauncherHelpAction(private val receiver: LibraryCoordinator) {
    operator fun invoke() = receiver.help()
}
