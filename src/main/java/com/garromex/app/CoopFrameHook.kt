package com.garromex.app

/** Hook llamado alrededor de cada frame del emulador. */
interface CoopFrameHook {
    /** Recibe las teclas del frame y devuelve las que se usarán. */
    fun beforeFrame(keys: Int): Int?

    /** Se llama tras cada frame. */
    fun afterFrame()
}
