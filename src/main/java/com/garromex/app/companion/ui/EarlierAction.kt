/*
 * Declares two plain choices, CONTINUE then DELETE, carrying no data or behavior.
 */
package com.garromex.app.companion.ui

enum class EarlierAction {
    CONTINUE,
    DELETE,
}
