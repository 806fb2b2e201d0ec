package com.garromex.app.companion.data.save

/** A save edit that was refused. */
open class SaveEditRefused(message: String) : Exception(message)
