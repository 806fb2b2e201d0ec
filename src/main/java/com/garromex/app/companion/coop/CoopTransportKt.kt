/*
 * Sends co-op log messages to Logs.w under a single fixed tag.
 */
@file:JvmName("CoopTransportKt")

package com.garromex.app.companion.coop

import com.garromex.app.companion.data.Logs

fun coopLog(message: String) {
    Logs.w(message, tag = "garromex/coop")
}
