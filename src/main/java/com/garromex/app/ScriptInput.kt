package com.garromex.app

/** Lets a script drive the input of a running game. */
interface ScriptInput {
    /** Sets the scripted input bits; `exclusive` tells whether the script takes the input over alone. */
    fun setScript(bits: Int, exclusive: Boolean)
}
