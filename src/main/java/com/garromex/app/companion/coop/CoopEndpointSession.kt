package com.garromex.app.companion.coop

import com.garromex.app.companion.data.Gen3Text
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import okio.Path

/**
 * Owns the Co-op endpoint shared between the pairing screen and a running game.
 *
 * Every transport and pairs action runs in posted order on one worker coroutine. The endpoint runs
 * while either the pairing screen or a game holds it, so whichever exits first leaves the other
 * working.
 */
class CoopEndpointSession(
  createTransport: () -> CoopTransport,
  private val directory: () -> Path,
  private val version: () -> String,
  private val secretKey: () -> ByteArray,
  private val relayConnector: () -> CoopLobbyConnector,
  private val options: () -> CoopEndpointOptions,
  private val localNetworkActive: (Boolean) -> Unit = {},
  private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
  settingsDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
  // Created on first use, so the transport is not built until pairing or a game needs it.
  private val transport: CoopTransport by lazy(createTransport)

  /** Unbounded command queue, drained in order by the worker loop. */
  private val commands = Channel<() -> Unit>(Channel.UNLIMITED)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val settingsScope = CoroutineScope(SupervisorJob() + settingsDispatcher)
  private val pairs by lazy { CoopPairs(directory().resolve("pairs.json")) }

  // A game's identity wins over the pairing screen's. A failing ticket() yields no hello rather
  // than an exception.
  private val ownHello: () -> CoopHello? = {
    (gameOwn ?: pageOwn)?.let { own ->
      runCatching {
        CoopHello(
          2,
          version(),
          own.romSha1,
          own.save,
          own.female,
          transport.ticket(),
        )
      }.getOrNull()
    }
  }

  // Built on first use, which happens on the worker or on the pairing() caller. The collectors
  // start UNDISPATCHED so they subscribe before this block returns, and a non-null override always
  // wins over the link's state.
  private val impl: CoopLinkImpl by lazy {
    CoopLinkImpl(transport, pairs, ownHello, clock, CoopBackoff()).also { link ->
      activeLink = link
      scope.launch(start = CoroutineStart.UNDISPATCHED) { link.state.collect { _state.value = override ?: it } }
      scope.launch(start = CoroutineStart.UNDISPATCHED) { link.messages.collect { _messages.emit(it) } }
    }
  }

  // Null until the link is built, so send() answers false before then.
  @Volatile private var activeLink: CoopLinkImpl? = null

  /** Created on the first [pairing] call; [pairingImpl] reads it without creating it. */
  private val pairing: Lazy<CoopPairing> =
    lazy {
      CoopPairing(transport, pairs, ownHello, clock)
    }
  // Lets polling and ticking skip pairing entirely until the first pairing() call.
  private val pairingImpl: CoopPairing? get() = if (pairing.isInitialized()) pairing.value else null

  /** Settings currently bound to this session, if any. */
  private var gameSettings: CoopGameSettings? = null

  fun bindGameSettings(settings: CoopGameSettings) {
    gameSettings = settings
  }

  fun unbindGameSettings(settings: CoopGameSettings) {
    // Identity check, so unbinding stale settings never clears a newer binding.
    if (gameSettings === settings) gameSettings = null
  }

  /** Whether the pairing invite should be listed as a public room. */
  @Volatile var roomListed: Boolean = false

  /** When the room list was last fetched, in ms. */
  @Volatile private var roomsAt = 0L

  internal val _state = MutableStateFlow<CoopState>(CoopState.Off())
  /** Caller-set state shown in place of the link's own state while non-null. */
  @Volatile internal var override: CoopState? = null
  private val _messages = MutableSharedFlow<CoopMessage>(replay = 0, extraBufferCapacity = 256)

  private val _relay = MutableStateFlow(0)
  val relay: StateFlow<Int> = _relay.asStateFlow()

  private val _lobby = MutableStateFlow(CoopLobby.State())
  val lobby: StateFlow<CoopLobby.State> = _lobby.asStateFlow()

  /** Lobby client for the configured relay while the endpoint runs; null otherwise. */
  @Volatile private var lobbyImpl: CoopLobby? = null

  val lobbyAvailable: Boolean get() = lobbyImpl != null

  val link: CoopLink = object : CoopLink {
    override val state: StateFlow<CoopState> = _state.asStateFlow()
    override val messages: SharedFlow<CoopMessage> = _messages.asSharedFlow()

    override fun send(type: Int, payload: ByteArray): Boolean {
      // Types below 0x100 are refused here; payloads above 0xfffe (65534 bytes) are refused.
      require(type in 0x100..0xffff) { "message type out of range: $type" }
      require(payload.size <= 0xfffe) { "payload too large: ${payload.size}" }
      return activeLink?.send(type, payload) ?: false
    }
  }

  private var running = false
  private var nextTick = 0L
  private var localNetworkIsActive = false

  // The endpoint runs while either the pairing screen or a game holds it.
  private var holds = 0
  @Volatile private var pairingHold = false
  @Volatile private var gameHold = false

  val gameOn: Boolean get() = gameHold

  /** Save identity, trainer gender and ROM hash used for the hello and the lobby listing. */
  private class Own(val save: CoopSaveId, val female: Boolean, val romSha1: String)
  @Volatile private var pageOwn: Own? = null
  @Volatile private var gameOwn: Own? = null
  private var gameSave: CoopSaveId? = null

  init {
    scope.launch {
      while (isActive) {
        // When stopped, the loop blocks on the queue and never polls.
        val task = if (running) {
          // While running, wait at most POLL_SLEEP_MS for a command so the transport keeps being polled.
          select<(() -> Unit)?> {
            commands.onReceive { it }
            // A null task means only poll this round.
            onTimeout(POLL_SLEEP_MS) { null }
          }
        } else {
          commands.receive()
        }
        task?.let { action ->
          try {
            action()
          } catch (exception: CancellationException) {
            // Rethrown so cancelling the scope ends the loop; any other failure is logged and the
            // loop keeps going.
            throw exception
          } catch (exception: Exception) {
            // Only the exception's class name is logged.
            coopLog("co-op control failed: ${exception::class.simpleName}")
          }
        }
        // Runs after every command and every timeout, so a running transport is polled at least
        // every POLL_SLEEP_MS (16 ms) plus work time.
        if (running) poll()
      }
    }
  }

  /** Looks up a listed room by code; answers offline when no lobby is open. */
  fun findRoom(code: String, onResult: (CoopLobby.FindResult) -> Unit) {
    val lobby = lobbyImpl ?: return onResult(CoopLobby.FindResult.Offline)
    lobby.find(code, onResult)
  }

  fun refreshRooms() {
    val own = pageOwn ?: return
    val lobby = lobbyImpl ?: return
    // Stamped before the request so syncLobby waits a full ROOMS_REFRESH_MS before refreshing
    // again.
    roomsAt = clock()
    lobby.refresh(CoopLobbyWire.gameKey(own.romSha1))
  }

  /** The Co-op pairing handle; takes the pairing hold and starts the endpoint if needed. */
  fun pairing(): CoopPairing {
    // The handle is created on the caller's thread, but the hold is only taken later on the
    // worker.
    val value = pairing.value
    post {
      // Repeated calls never stack more than one pairing hold.
      if (!pairingHold) {
        pairingHold = true
        holds += 1
      }
      ensureRunning()
    }
    return value
  }

  /** Drops the pairing hold, unlists the room and closes the pairing handle. */
  fun releasePairing() {
    post {
      // A second release, or a release without pairing(), does nothing.
      if (!pairingHold) return@post
      pairingHold = false
      roomListed = false
      pairingImpl?.close()
      release()
    }
  }

  /** Publishes the currently loaded save's identity for page-owned pairing. Null means absent. */
  fun usePairingSave(saveFile: Path, romSha1: String?) {
    post { pageOwn = ownFor(saveFile, romSha1) }
  }

  /**
   * One worker action reads pairs, classifies the save, and creates a selection. Startup
   * therefore consumes those values and performs no further pairs or save reads.
   */
  suspend fun lookupGame(romSha1: String?, saveFile: Path): CoopGameSelection = onWorker {
    // An unknown ROM hash never reads the save.
    val known = romSha1 in COOP_EMERALD_SHA1S
    val own = if (known) ownFor(saveFile, romSha1) else null
    val pair = own?.let {
      try {
        pairs.forSave(it.save)
      } catch (exception: IOException) {
        coopLog("pairs.json unreadable: ${exception.message}")
        null
      }
    }
    CoopGameSelection(romSha1, own?.save, pair, own?.female == true)
  }

  /** Starts from an empty selection, without reading pairs. */
  fun startUnsupportedGame() {
    startForGame(CoopGameSelection(null, null, null, false).decide(false))
  }

  /** Starts from a decision made on a [lookupGame] selection, without reading pairs or the save again. */
  fun startForGame(decision: CoopGameDecision) {
    post {
      val reason = decision.reason
      if (reason != null) {
        endGame()
        setOverride(CoopState.Off(reason))
        return@post
      }
      val selection = decision.selection
      // A decision without a reason must carry a save and ROM hash. Otherwise this throws, and the
      // worker logs it.
      val save = checkNotNull(selection.save)
      val romSha1 = checkNotNull(selection.romSha1)
      setOverride(null)
      gameOwn = Own(save, selection.female, romSha1)
      gameSave = save
      if (!gameHold) {
        gameHold = true
        holds += 1
      }
      ensureRunning()
      // If the start failed, running stays false and the network-error override stays shown.
      if (running) impl.startFor(save)
    }
  }

  fun stopGame() {
    post { endGame() }
  }

  /** Applying relay settings must occupy the same worker as open, stop, unpair, and polling. */
  fun changeRelay(change: () -> Unit): Boolean {
    val settings = gameSettings
    if (settings != null && !settings.canChangeRelay()) return false
    // The change runs on the caller's thread, before the restart is queued.
    change()
    post {
      // With no holds the endpoint stays off; options() is read again on the next start.
      if (holds == 0) return@post
      stopEndpoint()
      startEndpoint()
      // After a restart the game link resumes for the current save.
      gameSave?.let { if (running) impl.startFor(it) }
    }
    return true
  }

  /**
   * Waits for the bound settings' startup lookup, checks that they allow the removal, then removes
   * the pair on the worker and reports the result.
   */
  fun unpair(
    save: CoopSaveId,
    onResult: (Boolean) -> Unit = {},
  ) {
    settingsScope.launch {
      var settings: CoopGameSettings?
      do {
        settings = gameSettings
        settings?.startup?.awaitLookup()
      } while (gameSettings !== settings)
      if (settings != null && !settings.canRemove(save)) return@launch onResult(false)
      val currentSettings = settings?.takeIf { it.ownSave() == save }
      // Refused if a removal of this save is already under way or battles can't be paused.
      if (currentSettings != null && (currentSettings.removingCurrent || !currentSettings.pauseBattles())) {
        return@launch onResult(false)
      }
      currentSettings?.removingCurrent = true
      val removed = onWorker {
        try {
          pairs.remove(save)
        } catch (exception: IOException) {
          coopLog("couldn't unpair: ${exception.message}")
          return@onWorker false
        }
        if (gameSave == save) {
          endGame()
          setOverride(CoopState.Off(CoopOffReason.NOT_PAIRED))
        }
        if (running && gameSave == null) {
          guarded("refreshing the pairing policy") {
            transport.setPolicy(pairs.allowedPeers(), pairingHold, null)
          }
        }
        true
      }
      // The flag is cleared whatever the result, but detach or resume only touch settings that are
      // still bound.
      currentSettings?.let {
        it.removingCurrent = false
        if (gameSettings === it) {
          if (removed) it.detach() else it.resumeBattles()
        }
      }
      onResult(removed)
    }
  }

  /** Queues [block] on the worker, after every command already posted. */
  fun afterStart(block: () -> Unit) = post(block)

  /** Reads every pair; an unreadable file is logged and reads as none. */
  fun pairsList(): List<CoopPair> = try {
    pairs.all()
  } catch (exception: IOException) {
    coopLog("pairs.json unreadable: ${exception.message}")
    emptyList()
  }

  /** Shows [state] in place of the link's own state without touching the transport. */
  fun previewState(state: CoopState) = setOverride(state)

  private fun setOverride(state: CoopState?) {
    override = state
    // Falls back to the link's state, then to plain Off before the link exists.
    _state.value = state ?: activeLink?.state?.value ?: CoopState.Off()
  }

  /** Reads the save's identity; null without a ROM hash or a readable identity. */
  private fun ownFor(saveFile: Path, romSha1: String?): Own? {
    if (romSha1 == null) return null
    val (save, female) = CoopSaveId.readIdentity(saveFile) ?: return null
    return Own(save, female, romSha1)
  }

  /** UI entry to the worker: callers keep running immediately, and commands run in this order. */
  private fun post(block: () -> Unit) {
    // On an unlimited, never-closed channel this cannot fail, so commands are never dropped.
    commands.trySend(block)
  }

  /** Runs [block], logging any failure other than cancellation by the exception's class name. */
  private inline fun guarded(operation: String, block: () -> Unit) {
    try {
      block()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      coopLog("co-op $operation failed: ${exception::class.simpleName}")
    }
  }

  /** Runs [operation] on the worker and suspends until its result. */
  private suspend fun <T> onWorker(operation: () -> T): T {
    val reply = CompletableDeferred<Result<T>>()
    post {
      // Skipped if the caller was cancelled before the worker reached it. A failure is carried
      // back in the Result and rethrown to the caller, not in the loop.
      if (reply.isActive) reply.complete(runCatching(operation))
    }
    return try {
      reply.await().getOrThrow()
    } finally {
      // Marks the reply inactive so a command that is still queued does nothing after
      // cancellation.
      reply.cancel()
    }
  }

  /** Drops the game hold and its identity, then clears any override. */
  private fun endGame() {
    if (gameHold) {
      gameHold = false
      // Only touches the link while running, so a stopped endpoint never builds it.
      if (running) impl.stop()
      gameOwn = null
      gameSave = null
      setOverride(null)
      release()
    } else {
      setOverride(null)
    }
  }

  private fun ensureRunning() {
    if (holds > 0 && !running) startEndpoint()
  }

  private fun release() {
    // Never goes below zero; stopping at zero is idempotent through stopEndpoint.
    if (holds > 0) holds -= 1
    if (holds == 0) stopEndpoint()
  }

  /**
   * Starts the transport with the device key and current options, and opens the lobby when a relay
   * is configured.
   */
  private fun startEndpoint() {
    val key = try {
      secretKey()
    } catch (exception: IOException) {
      coopLog("no device key: ${exception::class.simpleName}")
      // The hold is kept with running still false, so a later ensureRunning or changeRelay tries
      // again.
      return setOverride(CoopState.Off(CoopOffReason.NETWORK_ERROR))
    }
    val (relay, relayOnly) = options()
    val status = transport.start(key, relay, relayOnly)
    // Only 0 and -4 count as started.
    if (status != 0 && status != -4) {
      coopLog("co-op endpoint didn't start ($status)")
      return setOverride(CoopState.Off(CoopOffReason.NETWORK_ERROR))
    }
    running = true
    if (relay != null) lobbyImpl = CoopLobby(relayConnector(), relay, clock, out = _lobby)
    // A network-error override from an earlier failed start is cleared once the endpoint runs.
    if (override == CoopState.Off(CoopOffReason.NETWORK_ERROR)) setOverride(null)
    if (!relayOnly) {
      localNetworkIsActive = true
      localNetworkActive(true)
    }
    // Zero makes the first poll tick at once.
    nextTick = 0L
  }

  private fun stopEndpoint() {
    // Safe to call twice. Each close step below is caught separately so one failure doesn't skip
    // the rest.
    if (!running) return
    running = false
    try {
      lobbyImpl?.close()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      coopLog("co-op lobby close failed: ${exception::class.simpleName}")
    }
    lobbyImpl = null
    _lobby.value = CoopLobby.State()
    // Reported inactive only if this endpoint reported it active.
    if (localNetworkIsActive) {
      localNetworkIsActive = false
      try {
        localNetworkActive(false)
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        coopLog("co-op local network close failed: ${exception::class.simpleName}")
      }
    }
    try {
      transport.close()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      coopLog("co-op close failed: ${exception::class.simpleName}")
    }
    _relay.value = 0
    // Republish so the state falls back to the override or the link's state.
    setOverride(override)
  }

  private fun poll() {
    try {
      // Capped at 256 events so queued commands still get a turn.
      for (i in 0 until MAX_EVENTS_PER_POLL) {
        val event = transport.poll() ?: break
        if (event is CoopEvent.Relay) _relay.value = event.kind
        // A failing handler loses that event only; polling continues.
        try {
          impl.onEvent(event)
          pairingImpl?.onEvent(event)
        } catch (exception: CancellationException) {
          throw exception
        } catch (exception: Exception) {
          coopLog("co-op event failed: ${exception::class.simpleName}")
        }
      }
      val now = clock()
      if (now >= nextTick) {
        nextTick = now + TICK_MS
        guarded("tick") {
          impl.tick()
          pairingImpl?.tick()
          syncLobby()
        }
      }
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      coopLog("co-op polling failed: ${exception::class.simpleName}")
      stopEndpoint()
      setOverride(CoopState.Off(CoopOffReason.NETWORK_ERROR))
    }
  }

  private fun syncLobby() {
    val lobby = lobbyImpl ?: return
    val own = pageOwn
    val invite = (pairingImpl?.step?.value as? CoopPairing.Step.Inviting)?.ticket
    // Listed only while the pairing hold is held, an identity is known, and pairing is in the
    // Inviting step.
    val listedTicket = if (pairingHold && own != null) invite?.let(CoopLobbyWire::lobbyInvite) else null
    lobby.setHost(listedTicket?.let {
      // own is non-null here because listedTicket is only set when it is. "TRAINER" is the
      // fallback name.
      CoopLobby.Host(it, CoopLobbyWire.gameKey(own!!.romSha1), CoopLobbyWire.cleanName(Gen3Text.decode(own.save.name, 0, 7), "TRAINER"), roomListed)
    })
    // While hosting, the room list is refreshed every 20 s at most.
    if (listedTicket != null && clock() - roomsAt >= ROOMS_REFRESH_MS) refreshRooms()
    lobby.tick()
  }

  companion object {
    private const val MAX_EVENTS_PER_POLL = 256
    private const val TICK_MS = 250L
    private const val POLL_SLEEP_MS = 16L
    private const val ROOMS_REFRESH_MS = 20_000L

    /** Whether a ROM's game code and size may belong to a retail Emerald. */
    fun mayBeRetailEmerald(code: String?, size: Long): Boolean =
      code in COOP_EMERALD_CODES && size <= 16L * 1024 * 1024

    /** Why Co-op stays off for this game, or null when it may start. */
    fun gate(romSha1: String?, save: CoopSaveId?, paired: Boolean, cheatsLoaded: Boolean): CoopOffReason? =
      when {
        romSha1 !in COOP_EMERALD_SHA1S -> CoopOffReason.NOT_EMERALD
        save == null -> CoopOffReason.NO_SAVE
        !paired -> CoopOffReason.NOT_PAIRED
        cheatsLoaded -> CoopOffReason.CHEATS_ON
        else -> null
      }

    /** Cheat text handed to the engine: none while Co-op is on. */
    fun cheatsForEngine(enabled: Boolean, coopOn: Boolean, text: () -> String): String =
      if (enabled && !coopOn) text() else ""

    /** Whether turning a cheat on must be refused because Co-op is on. */
    fun refusesCheats(turningOn: Boolean, coopOn: Boolean): Boolean = turningOn && coopOn
  }

}
