package com.garromex.app.companion.kits

/** A kit problem; the message is ready to show. */
class KitError(message: String) : Exception(message)
