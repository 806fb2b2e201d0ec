/*
 * On dispose, passes the field owner and false to textFocus.set; a null textFocus makes it a
 * no-op.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

private class FieldFocusDisposable(
    private val textFocus: TextInputFocus?,
    private val fieldOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        textFocus?.set(fieldOwner, false)
    }
}
