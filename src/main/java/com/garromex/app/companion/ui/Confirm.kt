/*
 * Holds a confirm prompt's title, message, label and action; cancel label and callbacks default to
 * null and no-ops.
 */
package com.garromex.app.companion.ui

private class Confirm(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val action: () -> Unit,
) {
    var cancelLabel: String? = null
    var onCancel: () -> Unit = {}
    var onDismiss: () -> Unit = {}
}
