package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

import com.garromex.app.DocsApi
import com.garromex.app.companion.ui.theme.pixelFontFamily

/**
 * Styled docs text: bold/italic, code spans in the pixel font at a slightly bigger size with a thin
 * space of air either side, underlined links. Annotations ride along so a tap maps back to the span.
 */
@Composable
private fun Paragraph(
    spans: List<DocsApi.Span>,
    metrics: GbaTextMetrics,
    onSpanClick: (DocsApi.Span) -> Unit,
    outsideLinks: Boolean,
    modifier: Modifier = Modifier,
    localScale: Float = 0.62f,
) {
    val style = readingStyle(metrics, localScale)
    val mono = pixelFontFamily()
    val theme = OptionColors.dark
    val annotated = remember(spans, theme, mono) { annotate(spans, mono, style.fontSize, outsideLinks) }
    // With no link annotation the paragraph uses plain Text, so ClickableText is only used when
    // there is something to tap.
    if (annotated.getStringAnnotations("link", 0, annotated.length).isEmpty()) {
        Text(annotated, modifier.fillMaxWidth(), style = style)
    } else {
        val onClick = remember(annotated, onSpanClick, spans) {
            { offset: Int ->
                annotated.getStringAnnotations("link", offset, offset).firstOrNull()
                    ?.let { onSpanClick(spans[it.item.toInt()]) }
                // The safe-call yields Unit?, and this makes the lambda return Unit.
                Unit
            }
        }
        ClickableText(annotated, modifier.fillMaxWidth(), style = style, onClick = onClick)
    }
}

private fun annotate(spans: List<DocsApi.Span>, pixel: FontFamily, size: TextUnit, outsideLinks: Boolean): AnnotatedString =
    buildAnnotatedString {
        spans.forEachIndexed { index, span ->
            val tappable = span.page != null || (span.href != null && outsideLinks)
            val style = SpanStyle(
                color = if (tappable) OptionColors.readingLink else Color.Unspecified,
                fontSize = if (span.code) size * 1.3f else TextUnit.Unspecified,
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                fontFamily = if (span.code) pixel else null,
                background = if (span.code) OptionColors.readingCode else Color.Unspecified,
                textDecoration = if (tappable) TextDecoration.Underline else null,
            )
            // The annotation item is the span's index, read back on tap.
            if (tappable) pushStringAnnotation("link", index.toString())
            withStyle(style) {
                // The thin spaces sit inside the styled range, so the code background extends over
                // them.
                append(if (span.code) "\u2009${span.text}\u2009" else span.text)
            }
            // Pop only when an annotation was pushed, keeping push and pop paired per span.
            if (tappable) pop()
        }
    }
