package com.garromex.app.companion.coop.speed

/** The UI actions of the shared speed strip. */
interface CoopSpeedActions {
    /**
     * In CoopSpeed these only queue; the next onFrame applies them.
     */
    fun openPicker()
    fun closePicker()
    fun request(speed: Int)
    fun accept()
    fun decline()
    fun clearNotice()
}
