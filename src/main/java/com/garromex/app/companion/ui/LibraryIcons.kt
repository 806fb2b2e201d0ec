/*
 * Builds vector icons on a 24×24 grid, at 24dp with a 24-unit viewport so one path unit is one dp.
 * Icon creates the builder, runs the given block on it and builds the result, and materialPath
 * adds one solid black path with no stroke from a PathBuilder lambda.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// ── Icon helpers, all on a 24×24 grid ─────

private fun icon(
    name: String,
    autoMirror: Boolean = false,
    block: ImageVector.Builder.() -> ImageVector.Builder,
): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = autoMirror).block().build()

/**
 * Returns the builder that addPath returns, so calls can chain as the result of an icon block. The
 * fill type defaults to NonZero, and each path added here is unnamed.
 */
private inline fun ImageVector.Builder.materialPath(
    pathFillType: PathFillType = PathFillType.NonZero,
    pathBuilder: PathBuilder.() -> Unit,
): ImageVector.Builder = addPath(
    pathData = PathBuilder().apply(pathBuilder).nodes,
    pathFillType = pathFillType,
    name = "",
    fill = SolidColor(Color.Black),
    fillAlpha = 1f,
    stroke = null,
    strokeAlpha = 1f,
    strokeLineWidth = 1f,
    strokeLineCap = StrokeCap.Butt,
    strokeLineJoin = StrokeJoin.Bevel,
    strokeLineMiter = 1f,
)
