package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.ui.theme.FontChoice

/** One open selector of MY LOOK — its title, its options, the current one, and how each option
 *  is drawn and picked. */
class MyLookSelector(
    val title: String,
    val options: List<String>,
    val current: String,
    /** The face an option is drawn in, or null for the default. */
    val font: (String) -> FontChoice? = { null },
    val icon: (String) -> (@Composable () -> Unit)? = { null },
    val onPick: (String) -> Unit,
)
