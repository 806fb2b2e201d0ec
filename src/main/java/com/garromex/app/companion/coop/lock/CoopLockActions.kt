/*
 * Declares four coop lock commands, each taking no arguments and returning nothing.
 */
package com.garromex.app.companion.coop.lock

interface CoopLockActions {
    fun propose()

    fun accept()

    fun decline()

    fun turnOff()
}
