package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.MenuBarPlace

/**
 * Defaults to zero insets, so a tree that never provides this lays out edge to edge. Being static,
 * a new value recomposes everything that reads it.
 */
val LocalEdgeInsets: ProvidableCompositionLocal<PaddingValues> = staticCompositionLocalOf { PaddingValues(0.dp) }

// Lays out the menu bar, header bar and content according to where the menu bar is placed.
@Composable
internal fun BoxWithConstraintsScope.libraryFrameContent(
    setContent: @Composable (() -> Unit),
    section: LibrarySection,
    simpleMatrixBtn: GbaTextMetrics,
    rolePickerBtn: GbaTextMetrics,
    rowsHugContents: Boolean,
    mbp: (MenuBarPlace) -> Unit,
    wantsDock: Boolean,
    showNav: Boolean,
    dockContent: @Composable RowScope.() -> Unit,
    dockSmall: @Composable RowScope.() -> Unit,
    dockHeight: Dp,
    libraryContent: @Composable ColumnScope.() -> Unit
){
    // True when width >= height, so a square box counts as landscape when picking the menu bar
    // place.
    val loc = maxWidth >= maxHeight
    val menuBarPlace = CustomLook.menuBarPlace.on(loc)
    val isMbLeft = menuBarPlace == MenuBarPlace.LEFT
    val isMbRight = menuBarPlace == MenuBarPlace.RIGHT
    val isMbTop = menuBarPlace == MenuBarPlace.TOP
    val isMbBottom = menuBarPlace == MenuBarPlace.BOTTOM

    val edgeInsets = LocalEdgeInsets.current
    val dir = LocalLayoutDirection.current
    // Start and end are resolved against the layout direction, so in right-to-left layouts the
    // left-hand bar gets the end inset.
    val edgeStart = edgeInsets.calculateStartPadding(dir)
    val edgeEnd = edgeInsets.calculateEndPadding(dir)
    val edgeTop = edgeInsets.calculateTopPadding()
    val edgeBottom = edgeInsets.calculateBottomPadding()

    // Emitted before the Row so the backdrop is drawn beneath the whole frame.
    AppBackdrop(showDecorations = true)

    Row(
        Modifier.fillMaxSize(),
        Arrangement.Start,
        Alignment.Top
    ){
        // The side bar takes the outer, top and bottom insets and none on its inner side, which
        // faces the content.
        if (isMbLeft) {
            LibraryNav(
                section, vertical = true,
                simpleMatrixBtn, rolePickerBtn, rowsHugContents,
                margin = getLibraryMargin(), contentPadding = PaddingValues(
                    start = edgeStart, top = edgeTop,
                    end = 0.dp, bottom = edgeBottom),
                onSelect = mbp
            )
        }

        // Takes whatever width the side bars leave, so the content never overlaps them.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            Arrangement.Top, Alignment.Start
        ){

            // Drop the edge inset on the side where the menu bar already sits.
            val rightExpand = isMbRight
            val leftExpand = isMbLeft
            val margin = PaddingValues(
                start = if (leftExpand) 0.dp else edgeStart,
                end = if (rightExpand) 0.dp else edgeEnd
            )

            if (wantsDock) {
                LibraryHeaderBar(
                    subTitle = if (showNav) "" else "POK\u00e9DAISY",
                    simpleMatrixBtn,
                    dockContent = dockContent,
                    dockSmall = dockSmall,
                    margin = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = edgeTop,
                        end = margin.calculateEndPadding(dir)
                    ),
                )
            }

            // Optional top menu bar
            if (isMbTop) {
                // When the header bar is shown it has already applied edgeTop, so the top bar must
                // not add it again.
                val topExpand = wantsDock
                LibraryNav(
                    section, vertical = false,
                    simpleMatrixBtn, rolePickerBtn, rowsHugContents,
                    spaceEvenly = true, contentPadding = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = if (topExpand) 0.dp else edgeTop,
                        end = margin.calculateEndPadding(dir),
                        bottom = 0.dp
                    ),
                    onSelect = mbp
                )
            }

            // Leave room under the header bar for the dock.
            if (wantsDock) Spacer(Modifier.height(dockHeight))

            // Each edge inset is applied once: the top only when neither the header nor the top
            // bar took it, and the bottom only when no bottom bar takes it.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(margin)
                    .padding(
                        top = if (wantsDock || isMbTop) 0.dp else edgeTop,
                        bottom = if (isMbBottom) 0.dp else edgeBottom
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                libraryContent()
            }

            // Optional bottom menu bar
            if (isMbBottom) {
                // The bottom bar carries edgeBottom itself, which is why the content column drops
                // it.
                LibraryNav(
                    section, vertical = false,
                    simpleMatrixBtn, rolePickerBtn, rowsHugContents,
                    contentPadding = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = 0.dp,
                        end = margin.calculateEndPadding(dir),
                        bottom = edgeBottom
                    ),
                    onSelect = mbp
                )
            }
        }

        // Mirror of the left bar, with the inset on the end side instead.
        if (isMbRight) {
            LibraryNav(
                section, vertical = true,
                simpleMatrixBtn, rolePickerBtn, rowsHugContents,
                margin = getLibraryMargin(), spaceEvenly = true, contentPadding = PaddingValues(
                    start = 0.dp, top = edgeTop,
                    end = edgeEnd, bottom = edgeBottom),
                onSelect = mbp
            )
        }


    }

    // Called after the frame, so in the enclosing box whatever it emits draws above the menu bar
    // and content.
    setContent()

}
