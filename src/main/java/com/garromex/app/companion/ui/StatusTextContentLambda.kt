/*
 * Stores eight values, among them the status text, a TextStyle and a Long passed as stabColor. It
 * calls statusTextContent with them plus the Composer and Int given to invoke.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kotlin.jvm.functions.Function2

class StatusTextContentLambda(
    val `$displayStatus`: String,
    val `$stabColor`: Long,
    val `$statusStyle`: TextStyle,
    val `$allowStatus`: Int,
    val `$spend`: Int,
    val `$LayoutBoxWithConstraintsScope`: Modifier,
    val `$imageMaxHeight`: Int,
    val `$imageMaxWidth`: Int):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // The field order differs from StatusTextBoxContentLambda: the text comes first and the two
    // Ints follow the style, so the two classes' argument lists do not line up by position.
    statusTextContent(`$displayStatus`, `$stabColor`,
        `$statusStyle`, `$allowStatus`, `$spend`,
        `$LayoutBoxWithConstraintsScope`, `$imageMaxHeight`, `$imageMaxWidth`,
        composer, changed);
  }
}
