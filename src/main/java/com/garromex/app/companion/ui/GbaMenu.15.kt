package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.garromex.app.companion.ui.theme.gbaFocusRing
import com.garromex.app.companion.ui.theme.pixelFontFamily

@Composable
fun OptionTextField(
    value: String,
    onValueChange: (String) -> Unit,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    label: String? = null,
    isPassword: Boolean = false,
    minLines: Int = 1,
    asciiOnly: Boolean = false,
    isNumber: Boolean = false,
    suggestions: List<String>? = null,
    /** Start in editing mode and ask for the field's focus right away. */
    startEditing: Boolean = false,
) {
    val u = m.u
    var isFocused by remember { mutableStateOf(false) }
    var isVisible by remember { mutableStateOf(false) }
    var fieldFocused by remember { mutableStateOf(false) }
    // Whether the inner text field may take focus; a confirm key turns it on.
    var editing by remember { mutableStateOf(startEditing) }
    // Shared text-input focus; the token identifies this field's claim on it.
    val textInputFocus = LocalTextInputFocus.current
    // Identity-only object, kept across recompositions, so release matches this field's claim
    // alone.
    val fieldToken = remember { Any() }
    val focusRequester = remember { FocusRequester() }
    // The key that started editing; its KeyUp is consumed so it does not reach the text field.
    val swallowKeyUp = remember { mutableStateOf<Key?>(null) }
    // Runs once when the field enters composition; later changes to startEditing do not re-request
    // focus.
    if (startEditing) {
        LaunchedEffect(Unit) {
            try { focusRequester.requestFocus() } catch (_: Throwable) {}
        }
    }
    // It hands its claim back on the way out, however it leaves.
    DisposableEffect(textInputFocus, fieldToken) {
        onDispose { OptionFieldFocus.release(textInputFocus, fieldToken) }
    }
    val masked = isPassword && !isVisible
    Box(
        // The outer box holds focus while not editing; a confirm key enters
        // editing and moves focus into the text field.
        modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { event ->
                val ck = event.key
                // The KeyUp for the key that opened editing — see [swallowKeyUp].
                if (event.type == KeyEventType.KeyUp
                    && ck == swallowKeyUp.value
                ) {
                    // Consumed once, then cleared. Later KeyUps of the same key pass through
                    // normally.
                    swallowKeyUp.value = null
                    return@onPreviewKeyEvent true
                }
                // While editing, every key goes on to the text field untouched.
                if (editing) return@onPreviewKeyEvent false
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only confirm keys enter editing.
                if (ck == Key.Enter || ck == Key.NumPadEnter
                    || ck == Key.DirectionCenter || ck == Key.ButtonA
                ) {
                    // Set before requesting focus, because the field's canFocus reads this flag.
                    editing = true
                    swallowKeyUp.value = ck
                    // If focus cannot be moved, the failure is ignored and editing stays on until
                    // focus or a tap ends it.
                    try { focusRequester.requestFocus() }
                    catch (_: Throwable) {}
                    return@onPreviewKeyEvent true
                }
                false
            }
            .onFocusChanged { s ->
                // Exit editing when focus leaves the box and the field inside it
                if (!s.hasFocus && editing) editing = false
                // This is the box's own focus only. The hasFocus check above also covers the inner
                // field.
                isFocused = s.isFocused
            }
            .focusable()
            .pointerInput(Unit) {
                // A tap that the text field does not consume leaves editing.
                awaitEachGesture {
                    // Read on the Final pass so the text field has already had its chance to
                    // consume this pointer.
                    val down = awaitPointerEvent(PointerEventPass.Final)
                    // A gesture with no changes is ignored, and editing is left as is.
                    val downId = down.changes.firstOrNull()?.id ?: return@awaitEachGesture
                    // A consumed down means a child, normally the text field, handled the press.
                    val launch = down.changes.any { it.isConsumed && it.id == downId }
                    var up = null as PointerInputChange?
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        // If the pointer vanishes from the event, the last change seen counts as
                        // the up.
                        val change = event.changes.firstOrNull { it.id == downId } ?: break
                        up = change
                        if (!change.pressed) break
                    }
                    // Editing stays on only when both the down and the up were consumed. A tap on
                    // the padding or elsewhere in the box ends editing.
                    val didLaunch = (up?.isConsumed == true) && launch
                    if (!didLaunch) editing = false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The field can take focus only while editing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusProperties { this.canFocus = editing }
                // Leave editing on focus loss so entering again needs a confirm key.
                .onFocusChanged { f ->
                    fieldFocused = f.isFocused
                    if (!f.isFocused) {
                        // Released here as well as on dispose, so a field that loses focus but
                        // stays on screen gives up its claim.
                        OptionFieldFocus.release(
                            textInputFocus, fieldToken,
                        )
                        editing = false
                    }
                }
                .gbaFocusRing(fieldFocused || isFocused, PixelRoundedShape(2 * u))
                .drawBehind {
                    // Drawn before the padding modifier, so the background spans the padded area
                    // too.
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, u.toPx()),
                        OptionColors.titleFill,
                        2 * u.toPx(),
                    )
                }
                .padding(horizontal = 6 * u, vertical = 5 * u),
            textStyle = gbaTextStyle(pixelFontFamily(), m)
                .copy(color = OptionColors.label),
            cursorBrush = SolidColor(OptionColors.value),
            singleLine = minLines == 1,
            minLines = minLines,
            keyboardOptions = when {
                // Order sets precedence. Password beats number, which beats asciiOnly, so only one
                // keyboard type applies.
                isPassword -> KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
                isNumber -> KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number)
                asciiOnly -> KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                )
                else -> KeyboardOptions.Default
            },
            visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 leaves the remaining width for the SHOW/HIDE toggle.
                    Box(Modifier.weight(1f)) {
                        // Suggestions win over the label. Both show only while the value is empty,
                        // e.g. ["A", "B"] shows "A · B".
                        if (value.isEmpty() && !suggestions.isNullOrEmpty()) {
                            BasicText(
                                text = suggestions.joinToString(" · "),
                                style = gbaTextStyle(pixelFontFamily(), m)
                                    .copy(color = OptionColors.label.copy(alpha = 0.4f)),
                                // Placeholder text is hidden from accessibility.
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        } else if (value.isEmpty() && !label.isNullOrBlank()) {
                            BasicText(
                                label,
                                style = gbaTextStyle(pixelFontFamily(), m)
                                    .copy(color = OptionColors.label.copy(alpha = 0.4f)),
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        }
                        // Composed last so the typed text and cursor sit on top of any
                        // placeholder.
                        inner()
                    }
                    // Toggle between masked and plain password text.
                    if (isPassword) {
                        // Only flips masking. The value itself is never changed here.
                        BasicText(
                            text = if (isVisible) "HIDE" else "SHOW",
                            style = gbaTextStyle(pixelFontFamily(), m)
                                .copy(color = OptionColors.label),
                            modifier = Modifier
                                .padding(start = 2 * u)
                                .clickable { isVisible = !isVisible },
                        )
                    }
                }
            },
        )
    }
}
