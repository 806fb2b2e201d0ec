package com.garromex.app.companion.ui

/** The app's external links. */
object AppLinks {
    /**
     * Compile-time constants, inlined into every place that reads them.
     */
    const val SITE_URL = "https://app-site.example"
    const val COFFEE_URL = "https://buymeacoffee.com/exampleuser"
}
