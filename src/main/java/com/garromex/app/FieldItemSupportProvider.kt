/*
 * Wraps the activity as a function returning its fieldItemSupport(), which may be null, on each
 * call.
 */
package com.garromex.app

import com.garromex.app.companion.data.FieldItemSupport

internal class FieldItemSupportProvider(private val receiver: GarroMexActivity): () -> FieldItemSupport? {
    override operator fun invoke(): FieldItemSupport? = receiver.fieldItemSupport()
}
