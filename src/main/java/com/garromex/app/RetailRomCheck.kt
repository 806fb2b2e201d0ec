/*
 * Exposes the telemetry store's retailRom() as a boolean function, evaluated on each call.
 */
package com.garromex.app

import com.garromex.app.companion.TelemetryStore

internal class RetailRomCheck(private val receiver: TelemetryStore): () -> Boolean {
    override operator fun invoke(): Boolean = receiver.retailRom()
}
