package com.garromex.app.companion

/**
 * The hinge run in stage-local coordinates, measured along the axis the hinge
 * splits: [start] and [end] are the hinge edges, clamped to the stage.
 */
data class FoldPosture(val kind: Kind, val start: Int, val end: Int) {

    // TABLETOP = horizontal hinge (split along the stage height); BOOK =
    // vertical hinge (split along the stage width) — assigned by [of].
    enum class Kind { TABLETOP, BOOK }

    companion object {
        /**
         * Minimum fraction of the stage each side of the hinge must keep;
         * a thinner side yields no posture.
         */
        const val MIN_SIDE = 0.25f

        /**
         * Compute the hinge posture for the current state, or null when
         * [foldMode] is OFF, the fold is neither half-opened nor separating
         * (unless [foldMode] is ALWAYS), the stage has no size ([stageW] or
         * [stageH] ≤ 0), or either side of the hinge is thinner than
         * [MIN_SIDE] of the stage.
         */
        fun of(
            halfOpened: Boolean,
            separating: Boolean,
            horizontal: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            stageX: Int,
            stageY: Int,
            stageW: Int,
            stageH: Int,
            foldMode: FoldMode = FoldMode.HALF_OPEN,
        ): FoldPosture? {
            // OFF is checked first, so it wins even when the fold is half-opened.
            if (foldMode == FoldMode.OFF) return null
            val always = foldMode == FoldMode.ALWAYS
            // HALF_OPEN follows the fold state; ALWAYS ignores it.
            if (!halfOpened && !separating && !always) return null
            if (stageW <= 0 || stageH <= 0) return null

            // Hinge bounds are absolute; convert the run to stage-local
            // coordinates along the split axis.
            val kind = if (horizontal) Kind.TABLETOP else Kind.BOOK
            val axisSpan = if (horizontal) stageH else stageW
            val stageStart = if (horizontal) stageY else stageX
            val rawStart = if (horizontal) (top - stageStart) else (left - stageX)
            val rawEnd = if (horizontal) (bottom - stageStart) else (right - stageX)
            // A hinge before the stage clamps to 0 and then fails the MIN_SIDE check.
            val start = rawStart.coerceIn(0, axisSpan)
            // End is clamped to at least start, so the run is never negative; a hinge lying wholly
            // outside the stage collapses to zero width at an edge.
            val end = rawEnd.coerceIn(start, axisSpan)
            // Reject when either side of the hinge is too thin.
            val minSide = axisSpan * MIN_SIDE
            // With axisSpan 2000, minSide is 500: a hinge at 980..1020 leaves 980 on each side and
            // passes, while one at 300..340 is rejected.
            if (start < minSide || axisSpan - end < minSide) return null
            return FoldPosture(kind, start, end)
        }
    }
}
