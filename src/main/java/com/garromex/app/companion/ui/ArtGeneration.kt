package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.garromex.app.companion.data.RomArt

/** The current ROM art generation ([RomArt.updates]); pictures remembered on it are fetched again
 *  when the ROM art changes. */
@Composable
fun rememberArtGeneration(): Int = RomArt.updates.collectAsState().value
