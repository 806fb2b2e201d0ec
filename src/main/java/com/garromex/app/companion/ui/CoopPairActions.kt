/*
 * Groups the coop pairing callbacks into one value. Every callback defaults to a no-op, so a
 * caller passes only the ones it handles.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.coop.CoopPeerId

class CoopPairActions(
    val onPick: (CoopSaveChoice) -> Unit = {},
    val onCopy: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onJoinLink: (String) -> Unit = {},
    val onJoinLan: (CoopPeerId) -> Unit = {},
    val onJoinIp: (String) -> Unit = {},
    val onAccept: () -> Unit = {},
    val onDeny: () -> Unit = {},
    val onDone: () -> Unit = {},
    val onTryAgain: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onListRoom: (Boolean) -> Unit = {},
    val onJoinCode: (String) -> Unit = {},
    val onRefreshRooms: () -> Unit = {},
)
