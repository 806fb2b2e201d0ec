package com.garromex.app.companion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LibraryRomTile(
    game: LibraryGame,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    playing: Boolean = game.playing,
    selected: Boolean = false,
    focusRequester: () -> FocusRequester? = { null },
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
    cover: @Composable (Modifier) -> Unit,
    menu: @Composable () -> Unit
) {
    val isNew = game.isNew()
    val label = game.label
    val hasSave = game.hasSave
    val favorite = game.favorite
    // Tracks whether anything inside the tile holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    Box(
        Modifier.onFocusChanged {
            // hasFocus rather than isFocused, so focus on the card or anything in the menu counts.
            // This flag drives the cover border and the label colour.
            hasFocus = it.hasFocus
        },
        contentAlignment = Alignment.TopStart
    ) {
        LibraryCard(
            playing = playing,
            m = m,
            modifier =
                Modifier.fillMaxWidth()
                    .semantics {
                        contentDescription = label
                    },
            onMenu = onMenu,
            focusRequester = focusRequester,
            selected = selected,
            onClick = onClick
        ) {
            Column {
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(0.82f)
                        .border(
                            if (hasFocus) {
                                BorderStroke(3.dp, GbaMint)
                            } else if (selected) {
                                BorderStroke(2.dp, GbaHotPink)
                            } else {
                                BorderStroke(0.dp, GbaMint)
                            }
                        )
                ) {
                    // Drawn first so the favourite and save badges sit on top of the cover.
                    cover(Modifier.fillMaxSize())
                    if (favorite) {
                        Text(
                            GbaChars.GoldStar,
                            fontFamily = FontFamily.Monospace,
                            fontSize = small.font,
                            style =
                                TextStyle(
                                    shadow =
                                        Shadow(
                                            color = Color.Gold,
                                            blurRadius = 6f
                                        )
                                ),
                            modifier =
                                Modifier.align(Alignment.TopEnd)
                                    .padding(top = 3.dp, end = 3.dp)
                        )
                    }
                    if (hasSave) {
                        Text(
                            "✦",
                            fontFamily = FontFamily.Monospace,
                            color = GbaMint,
                            fontSize = small.font,
                            modifier =
                                Modifier.align(Alignment.TopStart)
                        )
                    }
                }

                Box(
                    Modifier.fillMaxWidth()
                        .background(GbaDeepPlum)
                        .border(BorderStroke(2.dp, GbaMint))
                        .padding(10.dp)
                ) {
                    Text(
                        label,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        color = if (hasFocus) Color.White else Color.Gray,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        minLines = 2,
                        modifier = Modifier.clearAndSetSemantics {}
                    )
                }
            }
        }
        // Drawn after the card inside the same Box, so the menu sits above the tile and focus
        // inside it still counts toward hasFocus.
        menu()
    }

}
