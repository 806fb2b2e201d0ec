/*
 * Callable wrapper forwarding each invocation to the coordinator's toggleGrid, returning its
 * result.
 */
package com.garromex.app

import com.garromex.app.companion.LibraryCoordinator

private class LauncherToggleGridAction(private val receiver: LibraryCoordinator) {
    operator fun invoke() = receiver.toggleGrid()
}
