package com.garromex.app

import com.garromex.app.companion.data.FieldItemSupport

/**
 * Asks the activity on every call rather than caching the support.
 */
internal class RegisteredItemsFieldItemSupport(private val receiver: GarroMexActivity) : () -> FieldItemSupport? {
    override fun invoke(): FieldItemSupport? {
        return receiver.fieldItemSupport()
    }
}
