package com.garromex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.coop.CoopEndpointSession
import com.garromex.app.companion.coop.CoopLobby
import com.garromex.app.companion.coop.CoopPairing
import com.garromex.app.companion.ui.CoopPairView
import com.garromex.app.companion.ui.CoopSaveChoice
import com.garromex.app.companion.ui.coopFindLine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The co-op pairing pages: they wire the pair screen's actions to the pairing,
// loading the save list off the main thread and keeping the address and error
// state for the screen.
class CoopSettingsPages(
    private val session: () -> CoopEndpointSession,
    val pairing: CoopPairing?,
    private val host: CoopHost,
    private val background: CoroutineDispatcher
) {
    // The save list loads once off the main thread and is kept, so a recomposition
    // does not repeat the load.
    private var choices by mutableStateOf<List<CoopSaveChoice>?>(null)

    // The save list is only loaded while no pairing view is shown.
    @Composable
    fun PairPage(shown: CoopPairView?) {
        LaunchedEffect(shown) {
            // Returning to no view restarts the effect, but a loaded list, even an empty one, is
            // never fetched again.
            if (shown == null && choices == null) {
                choices = withContext(background) {
                    host.saveChoices(session().pairsList())
                }
            }
        }
        PairCoop(
            view = shown,
            choices = choices.orEmpty(),
            address = wifi,
            nearbyError = nearbyError,
            joinError = joinError,
            onChoose = ::pick,
            onLeave = ::leave,
            onJoinRoom = ::joinRoom,
            onJoinByIp = ::joinByIp
        )
    }

    // Hands the chosen save to the pairing, then fetches the address to show;
    // a reply from an older generation is dropped.
    private fun pick(save: CoopSaveChoice) {
        // With no pairing nothing is picked, yet the address is still fetched and shown.
        pairing?.pick(save)
        val opened = generation
        host.launchCoop {
            val address = host.localAddress()
            // The state is written back on the main thread; the generation check happens there as
            // well.
            withContext(Dispatchers.Main) {
                if (opened == generation) {
                    wifi = address
                }
            }
        }
    }

    private fun leave() {
        pairing?.release()
    }

    private var nearbyError by mutableStateOf<String?>(null)

    private var wifi by mutableStateOf<String?>(null)

    // An invalid address and an unreachable partner get different messages.
    private fun joinByIp(value: String) {
        val opened = generation
        host.launchCoop {
            // runCatching keeps a failed lookup from escaping the coroutine, so the message can be
            // chosen on the main thread.
            val result = runCatching { host.resolveDirect(value) }
            withContext(Dispatchers.Main) {
                // A reply is applied only if the generation still matches the value captured at
                // launch, so a stale lookup cannot join or set an error.
                if (opened != generation) return@withContext
                result.fold(
                    onSuccess = { address -> pairing?.join(address) },
                    onFailure = { e ->
                        nearbyError = if (e is IllegalArgumentException) "That isn't a valid address"
                        else "Couldn't reach your partner. Check the internet and try again."
                    }
                )
            }
        }
    }

    private var joinError by mutableStateOf<String?>(null)

    private fun joinRoom(value: String) {
        val opened = generation
        host.launchCoop {
            val result = host.findRoom(value)
            withContext(Dispatchers.Main) {
                if (opened != generation) return@withContext
                // Every result other than Found becomes a join error line.
                if (result is CoopLobby.FindResult.Found) {
                    pairing?.join(result.invite)
                } else {
                    joinError = coopFindLine(result)
                }
            }
        }
    }

    /**
     * Captured by each launch; a reply is dropped if this has changed since.
     */
    private var generation = 0

}
