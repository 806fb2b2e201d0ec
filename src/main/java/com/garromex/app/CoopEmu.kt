package com.garromex.app

/** Acceso al hilo del emulador para el coop. */
interface CoopEmu {
    fun post(job: () -> Unit)
    /**
     * Unlike post, this takes a wait limit in milliseconds and returns a Boolean.
     */
    fun runBetweenFrames(waitMs: Long, job: () -> Unit): Boolean
}
