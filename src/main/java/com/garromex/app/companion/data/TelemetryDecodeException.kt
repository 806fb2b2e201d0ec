/*
 * An Exception subclass that carries only a message.
 */
package com.garromex.app.companion.data

class TelemetryDecodeException(message: String) : Exception(message)
