package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

// Opens the cartridge rack menu by setting its state to true.
internal fun openMenuMobile(menuDelegate: MutableState<Boolean>): () -> Unit =
  { menuDelegate.value = true }
