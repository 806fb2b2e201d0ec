/*
 * Effect cleanup that sets the LibraryFocus headerAttached flag back to false on dispose.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

class HeaderAttachedDisposable(
        private val focus: LibraryFocus,
      ) : DisposableEffectResult {
            override fun dispose() { focus.headerAttached = false }
          }
