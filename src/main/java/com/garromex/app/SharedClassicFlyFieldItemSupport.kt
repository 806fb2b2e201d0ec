package com.garromex.app

import com.garromex.app.companion.data.FieldItemSupport

/**
 * Fetched anew per invocation, so later activity changes are seen.
 */
private class SharedClassicFlyFieldItemSupport(private val receiver: GarroMexActivity) : () -> FieldItemSupport? {
    override fun invoke(): FieldItemSupport? {
        return receiver.fieldItemSupport()
    }
}
