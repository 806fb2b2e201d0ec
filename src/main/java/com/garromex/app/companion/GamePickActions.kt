/*
 * Bundles four callbacks: one that takes a String and three that take nothing.
 */
package com.garromex.app.companion

class GamePickActions(
    val pick: (String) -> Unit,
    val none: () -> Unit,
    val keep: () -> Unit,
    val seen: () -> Unit,
)
