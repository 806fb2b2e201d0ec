/*
 * Holds the Discord link as one compile-time constant.
 */
package com.garromex.app.companion

object Discord {
    const val URL = "https://discord.gg/example"
}
