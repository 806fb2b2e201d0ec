package com.garromex.app

import com.garromex.app.companion.data.FieldItemSupport

/**
 * Lookup happens at call time, not when this wrapper is built.
 */
private class SharedItemUseFieldItemSupport(private val receiver: GarroMexActivity) : () -> FieldItemSupport? {
    override fun invoke(): FieldItemSupport? {
        return receiver.fieldItemSupport()
    }
}
