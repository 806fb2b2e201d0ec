package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.hex

/**
 * The remote-link solo battle.
 *
 * A [pumping] field lets one battle's closing blocks finish moving while the next battle is
 * waiting to start. A start while either side is still moving is refused. The final result remains
 * pending until the outgoing queue empties, the channel drops, or [FLUSH_FRAMES] frames pass.
 *
 * An incoming block is accepted only when its sequence byte matches the message's sequence and it
 * moves forward from the last block accepted.
 */
class CoopLinkBattle(
  private val engine: CoopLinkEngine,
  private val channel: CoopBattleChannel,
  private val ui: CoopBattleUiSink,
  private val clock: () -> Long,
) {
  var log: (String) -> Unit = {}

  /** Called once when a battle ends, with the result and any catch. */
  var onEnded: (CoopLinkEnd) -> Unit = {}

  @Volatile
  var active = false
    private set

  /** True from [start] until the link battle and all its close-down blocks are finished. */
  @Volatile
  var pumping = false
    private set

  /** The battle whose blocks may be queued before [start]. */
  @Volatile
  private var expected = 0

  /** Blocks dropped after the game ended. */
  var dropped = 0
    private set

  /** Blocks the game took after refusing them at least once. */
  var retried = 0
    private set

  private var battleId = 0
  private var story = false

  /** A block together with the frame it was produced on. */
  private class Framed(val bytes: ByteArray, val frame: Int)

  private val inboxLock = Any()
  private val inbox = ArrayDeque<CoopBattleMsg>()
  private var inboxBytes = 0

  /**
   * The outbox holds game blocks going to the link; ready holds link blocks waiting for the game.
   */
  private val outbox = ArrayDeque<Framed>()
  private val ready = ArrayDeque<Framed>()
  /**
   * Counts afterFrame calls while pumping and restarts at each start.
   */
  private var frame = 0

  /** The last incoming game sequence value that this battle accepted. */
  private var lastSeq = -1

  /** Frames in a row the game has refused the head block. */
  private var refusals = 0

  private var givenAny = false
  private var givenAt = 0

  /** The sender's frame for the last block given, used to reproduce the sender's pacing. */
  private var givenSenderFrame = 0

  /** The first blocks sent, given and heard, kept for the exit log. */
  private val sentTrace = StringBuilder()
  private val gotTrace = StringBuilder()
  private val heardTrace = StringBuilder()
  private var sentN = 0
  private var gotN = 0
  private var heardN = 0
  private var traceLogged = false
  private var stuckLogged = false

  /** Blocks that went out. */
  private var totalSent = 0

  /** Blocks the game took. */
  private var totalGiven = 0

  /** Blocks heard from the link. */
  @Volatile
  private var totalHeard = 0

  /** The block count at the last movement. */
  private var marked = 0

  /** When blocks last moved. */
  private var lastMoved = 0L
  private var stallLogs = 0
  private var stallLoggedAt = 0L

  /** Kind and sequence of the last block that moved each way. */
  private var lastSentKind = -1
  private var lastSentSeq = -1
  private var lastGivenKind = -1
  private var lastGivenSeq = -1

  @Volatile
  private var lastHeardSeq = -1

  @Volatile
  private var lastHeardKind = -1

  /** Starts a battle. The request id must be nonzero. Returns 1 on success, 0 while busy, or the start's refusal. */
  fun start(battleId: Int, story: Boolean, start: () -> Int): Int {
    require(battleId != 0)
    if (active || pumping) return 0
    // Blocks heard for an expected battle before start are kept in the trace; it is cleared only
    // when nothing was expected.
    if (expected == 0) {
      synchronized(inboxLock) {
        heardTrace.setLength(0)
        heardN = 0
      }
    }
    // Reset comes before start() so a refused start still leaves every counter clear and the field
    // inactive.
    reset()
    val reply = start()
    if (reply != 1) return reply
    this.battleId = battleId
    this.story = story
    active = true
    pumping = true
    // Once started, queued blocks are matched by battleId, so the expectation is no longer needed.
    expected = 0
    return 1
  }

  /**
   * Lets blocks of the given battle be queued before it becomes active. Clears stale blocks if the
   * expectation changes.
   */
  fun expect(battleId: Int) {
    synchronized(inboxLock) {
      // Repeating the same battle id keeps the blocks already queued.
      if (expected != battleId) {
        inbox.clear()
        inboxBytes = 0
        expected = battleId
        heardTrace.setLength(0)
        heardN = 0
      }
    }
  }

  /** Clears an expected battle that never started. */
  fun forget() {
    synchronized(inboxLock) {
      expected = 0
      inbox.clear()
      inboxBytes = 0
    }
  }

  /** Queues a message from the link. The lock covers the whole inbox and inboxBytes update. */
  fun onMessage(m: CoopBattleMsg) {
    synchronized(inboxLock) {
      if (m is CoopBattleMsg.LinkBlock) {
        totalHeard++
        lastHeardSeq = m.seq
        // An empty block records kind 0.
        lastHeardKind = m.bytes.getOrElse(0) { (0).toByte() }.toInt() and 0xff
        if (heardN < TRACE_MAX) {
          heardN++
          heardTrace.append(
            ' ',
          ).append(m.bytes.getOrElse(0) { (0).toByte() }.toInt() and 0xff).append('/')
            .append(m.seq).append('/')
            .append(m.bytes.size - 4)
            .append(if (active) "" else "(idle)")
        }
      }
      // While inactive, only link blocks of the expected battle are queued; a Cancel or any other
      // message is dropped.
      if (!active &&
        !(m is CoopBattleMsg.LinkBlock && expected != 0 && m.battleId == expected)
      ) {
        return
      }
      val size = if (m is CoopBattleMsg.LinkBlock) m.bytes.size else 0
      // A full inbox drops the message silently. Only link blocks count toward the byte cap.
      if (inbox.size >= MAX_INBOX) return
      if (inboxBytes + size > MAX_INBOX_BYTES) return
      inboxBytes += size
      inbox.addLast(m)
    }
  }

  private var downAt: Long? = null
  private var cancelled = false
  private var endedSeen = false
  private var endFrames = 0
  private var endWaitFrames = 0
  private var settleFrames = 0
  private var reported = false

  /** Frames spent waiting for the outbox to empty once the result is known. */
  private var flushFrames = 0

  /** The link is down. Finish when it does not return within [DROP_MS]. */
  fun linkDown() {
    // Only the first drop is timed, so repeated calls do not push the deadline back.
    if (active && !endedSeen && downAt == null) downAt = clock()
  }

  /** The link recovered in time, so the battle continues. */
  fun linkUp() {
    // After a cancel from the peer, the link coming back does not resume the battle.
    if (downAt != null && !cancelled) {
      downAt = null
      ui.clear()
    }
  }

  /** Lobby closed by the user. The peer is warned and the battle ends. */
  fun stop() {
    if (!active) {
      // Not in a battle, but still pumping the last one's blocks: drop them now.
      if (pumping) resetNow()
      return
    }
    // The peer is told before the field ends.
    channel.send(515, CoopBattleWire.encode(CoopBattleMsg.Cancel(battleId, CoopCancel.CLOSED)).second)
    finish(blackout = false)
  }

  /** The other side gave up the battle. End the field at once and say what happened. */
  fun abandon() {
    if (active) {
      exitEvidence("the other side cancelled (ENGINE)")
      finish(blackout = false)
    }
  }

  /** Moves blocks between the game and the link once per emulator frame. */
  fun afterFrame() {
    if (!pumping) return
    frame++
    val es = engine.state()
    drainInbox()
    if (!active) {
      while (outbox.size < MAX_OUTBOX) {
        val block = engine.take() ?: break
        outbox.addLast(Framed(block, frame))
      }
      flushOutbox()
      giveReady()
      // Closing blocks are pumped until the engine settles or SETTLE_FRAMES pass, whichever comes
      // first.
      if (++settleFrames >= SETTLE_FRAMES || engine.settled()) {
        pumping = false
      }
      return
    }
    // 4: the bridge lost step between the two games.
    if (es == 4) {
      failLoud("the bridge reports the two games out of step")
      return
    }
    // 3: the battle has ended on the game side.
    if (es == 3 && !endedSeen) {
      endedSeen = true
      endFrames = 0
      endWaitFrames = 0
      flushFrames = 0
      ui.clear()
    }
    while (true) {
      val block = engine.take() ?: break
      // Blocks are not dropped when the outbox is full; the battle ends instead.
      if (outbox.size >= MAX_OUTBOX) {
        failLoud("outbox full")
        return
      }
      // Each block carries the frame it left on, so the peer can pace it.
      outbox.addLast(Framed(block, frame))
    }
    flushOutbox()
    if (!giveReady()) {
      failLoud("the game refused a block 1800 frames running")
      return
    }
    val since = downAt
    // After the game's end a lost link no longer matters; waitForResult decides when to stop.
    if (since != null && !endedSeen) {
      val itLeft = DROP_MS - (clock() - since)
      if (itLeft > 0) {
        // Seconds are rounded up, so 1500 ms left shows 2 and 1 ms shows 1, never 0.
        ui.linkWait(((itLeft + 999) / 1000).toInt())
        return
      }
      log("link battle: the link was down 60 s")
      ui.notice("THE LINK DROPPED. THE BATTLE WAS UNDONE.")
      tell(CoopCancel.CLOSED)
      // Only a story battle leaves with a blackout.
      finish(blackout = story)
      return
    }
    watchStall()
    if (endedSeen) {
      waitForResult()
    }
  }

  /** Logs, a limited number of times, when no block has moved in any direction for a while. */
  private fun watchStall() {
    val now = clock()
    val moved = totalSent + totalGiven + totalHeard
    // The first call only sets the baseline, so no stall is logged before a full STALL_MS has
    // passed.
    if (moved != marked || lastMoved == 0L) {
      marked = moved
      lastMoved = now
      stallLogs = 0
      return
    }
    // A stall after the end or while the link is down is expected and is not logged.
    if (endedSeen || downAt != null) return
    if (stallLogs >= STALL_LOGS) return
    val silentFor = now - lastMoved
    // The first log comes after STALL_MS of silence, then one every STALL_REPEAT_MS, up to
    // STALL_LOGS, and any movement restarts the count.
    if (silentFor >= STALL_MS && (stallLogs <= 0 || now - stallLoggedAt >= STALL_REPEAT_MS)) {
      stallLogs++
      stallLoggedAt = now
      log(
        "link battle: no block for ${silentFor / 1000} s (${stallLogs}): " +
          "sent $totalSent (last $lastSentKind/$lastSentSeq), given $totalGiven (last $lastGivenKind/$lastGivenSeq), " +
          "heard $totalHeard (last $lastHeardKind/$lastHeardSeq), " +
          "lastSeq $lastSeq, " +
          "ready ${ready.size}, outbox ${outbox.size}, " +
          "connected ${channel.connected}; bridge " + engine.diag(),
      )
      val refused = engine.badBlocks()
      for (one in badBlocksLog(refused)) log("link battle: refused block " + one)
    }
  }

  /**
   * Waits for the engine outcome after the battle ends. Gives up once the engine has settled
   * without a result for [RESULT_FRAMES] frames.
   */
  private fun waitForResult() {
    val res = engine.result()
    if (res == null) {
      endWaitFrames++
      if (endWaitFrames % END_LOG_FRAMES == 0) {
        log(
          "link battle: no result yet ($endWaitFrames frames since the end, " +
            "settled ${engine.settled()}); bridge " + engine.diag(),
        )
      }
      // endFrames counts only settled frames in a row; any unsettled frame restarts it.
      if (!engine.settled()) {
        endFrames = 0
        return
      }
      endFrames++
      if (endFrames >= RESULT_FRAMES) {
        log("link battle: on the field with no result after $RESULT_FRAMES frames; bridge " + engine.diag())
        tell(CoopCancel.ENGINE)
        engine.leave(false)
        report(null, left = true)
      }
      return
    }
    // ++flushFrames only runs while blocks are queued and the channel is connected, so it counts
    // only frames spent truly waiting.
    if (outbox.isEmpty() || !channel.connected || ++flushFrames >= FLUSH_FRAMES) {
      report(res, false)
    }
  }

  /** Ends the battle with the given result; the catch is read before the bridge is reset. */
  private fun report(result: ByteArray?, left: Boolean) {
    // A battle is reported only once, whether it ends here or in finish.
    if (reported) return
    reported = true
    // The catch must be read before resetBridge, which would otherwise lose it.
    val catchBytes = engine.caught()
    engine.resetBridge()
    active = false
    pumping = false
    ui.clear()
    val caughtKind = catchBytes?.getOrNull(0)?.toInt()?.and(255) ?: 0
    val catchPacked = catchBytes?.copyOfRange(1, catchBytes.size)
    onEnded(CoopLinkEnd(result, caughtKind, catchPacked, left))
  }

  /** Takes queued messages for this battle off the inbox. */
  private fun drainInbox() {
    while (true) {
      val m = synchronized(inboxLock) {
        // Blocks of the expected battle stay queued until that battle starts.
        if (!active && expected != 0 && inbox.firstOrNull()?.battleId == expected) return
        val one = inbox.removeFirstOrNull()
        if (one != null) inboxBytes -= if (one is CoopBattleMsg.LinkBlock) one.bytes.size else 0
        one
      } ?: return
      // The inbox may still hold blocks of an earlier battle; they are skipped here.
      if (m.battleId != battleId) continue
      when (m) {
        is CoopBattleMsg.LinkBlock -> accept(m)
        is CoopBattleMsg.Cancel -> {
          // The peer ended this battle: treat it as a lost link that cannot come back.
          cancelled = true
          // Since cancelled is set, linkUp cannot clear this, and the battle finishes once DROP_MS
          // passes.
          linkDown()
        }
        else -> Unit
      }
    }
  }

  private fun accept(m: CoopBattleMsg.LinkBlock) {
    val b = m.bytes
    // A block must pass the wire check and carry the message's sequence in its second byte, or it
    // is ignored without counting against anything.
    if (!CoopBattleWire.validLinkBlock(b) ||
      b[1].toInt() and 0xff != m.seq
    ) {
      return
    }
    if (lastSeq >= 0) {
      // Sequence bytes wrap at 256, so the step is taken mod 256: 0 is a repeat and over 127
      // counts as going backward. With lastSeq 250, seq 3 gives 9 and is accepted; with lastSeq 3,
      // seq 250 gives 247 and is dropped.
      val d = (m.seq - lastSeq) and 0xff
      if (d == 0 || d > 127) return
    }
    lastSeq = m.seq
    ready.addLast(Framed(b, m.frame))
  }

  /** Sends queued outgoing blocks while the link is up, stopping at the first the channel refuses. */
  private fun flushOutbox() {
    if (downAt != null || !channel.connected) return
    while (outbox.isNotEmpty()) {
      val b = outbox.first()
      val sq = b.bytes[1].toInt() and 0xff
      val (type, bytes) = CoopBattleWire.encode(
        CoopBattleMsg.LinkBlock(
          battleId,
          sq,
          b.bytes,
          b.frame,
        ),
      )
      // A refused send leaves the block at the head, so order is kept and it is tried again next
      // frame.
      if (!channel.send(type, bytes)) return
      totalSent++
      lastSentKind = b.bytes[0].toInt() and 0xff
      lastSentSeq = sq
      if (sentN < TRACE_MAX) {
        sentN++
        sentTrace.append(' ').append(b.bytes[0].toInt() and 0xff).append('/').append(sq).append('/').append(b.bytes.size - 4)
      }
      outbox.removeFirst()
    }
  }

  /**
   * Hands incoming blocks to the game at the sender's pace. A refused block stays queued and is
   * offered again next frame. Returns false once the head block was refused [MAX_REFUSALS] frames running.
   */
  private fun giveReady(): Boolean {
    while (ready.isNotEmpty()) {
      val b = ready.first()
      // After the game's end, pacing is ignored so the remaining blocks drain at once.
      if (!endedSeen && !due(b)) return true
      if (!engine.give(b.bytes)) {
        // After the end a refused block can never be taken, so it is dropped.
        if (endedSeen) {
          ready.removeFirst()
          dropped++
          refusals = 0
          log("link battle: a block came after the end and was dropped ($dropped)")
          continue
        }
        refusals++
        if (refusals == STUCK_LOG_FRAMES && !stuckLogged) {
          stuckLogged = true
          logStuck()
        }
        // Returns false on the MAX_REFUSALS-th refusal in a row, which ends the battle.
        return refusals < MAX_REFUSALS
      }
      val wire = b.bytes
      totalGiven++
      lastGivenKind = wire[0].toInt() and 0xff
      lastGivenSeq = wire[1].toInt() and 0xff
      if (gotN < TRACE_MAX) {
        gotN++
        gotTrace.append(' ').append(wire[0].toInt() and 0xff).append('/')
          .append(wire[1].toInt() and 0xff).append('/')
          .append(wire.size - 4)
      }
      givenAny = true
      givenAt = frame
      givenSenderFrame = b.frame
      if (refusals > 0) retried++
      ready.removeFirst()
      refusals = 0
      stuckLogged = false
    }
    return true
  }

  /**
   * Whether a block may be given now: at least as many local frames must have passed since the last
   * block as the sender had between the two, capped at [PACE_MAX_FRAMES].
   */
  private fun due(b: Framed): Boolean {
    if (!givenAny) return true
    // A negative gap counts as 0 and a long one as 60. If the sender's frames were 100 then 130
    // and the last block was given on local frame 500, this block is due on frame 530.
    val senderGap = (b.frame - givenSenderFrame).coerceIn(0, PACE_MAX_FRAMES)
    return frame - givenAt >= senderGap
  }

  /**
   * Formats the engine's refused-block records: each has a 6-byte header (check, direction, kind,
   * size) followed by the block bytes.
   */
  internal fun badBlocksLog(r: ByteArray?): List<String> {
    val out = ArrayList<String>()
    var i = 0
    // Records are read until fewer than 6 bytes remain. A record whose size runs past the end is
    // cut at r.size, and the next record starts where it was cut.
    while (r != null && i + 6 <= r.size) {
      // Check and size are 16-bit little-endian: bytes 0x10, 0x00 give 16.
      val check = (r[i].toInt() and 0xff) or ((r[i + 1].toInt() and 0xff) shl 8)
      val size = (r[i + 4].toInt() and 0xff) or ((r[i + 5].toInt() and 0xff) shl 8)
      val end = minOf(r.size, i + 6 + size)
      val hexBytes = (i + 6 until end).joinToString("") { (r[it].toInt() and 0xff).hex(2) }
      val direction = if (r[i + 2].toInt() == 1) "give" else "take"
      out.add("check=$check $direction kind=${r[i + 3].toInt() and 0xff} size=$size bytes=$hexBytes")
      i = end
    }
    return out
  }

  /** Logs the head block the game keeps refusing, with the bridge state and its refused blocks. */
  private fun logStuck() {
    val b = ready.firstOrNull()
    val bytes = b?.bytes
    val kind = bytes?.getOrNull(0)?.toInt()?.and(255)
    val seq = bytes?.getOrNull(1)?.toInt()?.and(255)
    val size = bytes?.size
    val head = bytes?.take(64)?.joinToString("") { (it.toInt() and 0xff).hex(2) }
    log("link battle: head block refused $STUCK_LOG_FRAMES frames: " +
      "kind=$kind seq=$seq size=$size bytes=$head " +
      "queued=${ready.size} out=${outbox.size}",
    )
    log("link battle: bridge " + engine.diag())
    for (one in badBlocksLog(engine.badBlocks())) log("link battle: refused block " + one)
  }

  /** Logs why the battle ended, the refused blocks, and once per battle the first blocks each way. */
  private fun exitEvidence(what: String) {
    val engineDiag = engine.diag()
    log("link battle exit: $what; bridge $engineDiag; " +
      "refusals $refusals; ready ${ready.size}; outbox ${outbox.size}",
    )
    val refused = engine.badBlocks()
    for (one in badBlocksLog(refused)) log("link battle: refused block " + one)
    if (traceLogged) return
    traceLogged = true
    log("link battle: first $sentN blocks sent (kind/seq/size):" + sentTrace)
    log("link battle: first $gotN blocks given (kind/seq/size):" + gotTrace)
    val heard = synchronized(inboxLock) {
      "first $heardN blocks heard from the link (kind/seq/size):$heardTrace"
    }
    log("link battle: $heard; lastSeq $lastSeq")
  }

  /** Ends the battle on an error, telling the user and the peer. */
  private fun failLoud(why: String) {
    log("link battle ended: $why")
    exitEvidence(why)
    ui.notice("THE LINK DROPPED. THE BATTLE WAS UNDONE.")
    tell(CoopCancel.ENGINE)
    finish(blackout = false)
  }

  private fun tell(reason: CoopCancel) {
    channel.send(515, CoopBattleWire.encode(CoopBattleMsg.Cancel(battleId, reason)).second)
  }

  private fun finish(blackout: Boolean) {
    val c = engine.caught()
    engine.leave(blackout)
    // After the game's end the bridge is reset so its leftovers cannot reach the next battle.
    if (endedSeen) engine.resetBridge()
    active = false
    settleFrames = 0
    ui.clear()
    if (!reported) {
      reported = true
      val caughtKind = c?.getOrNull(0)?.toInt()?.and(255) ?: 0
      val catchPacked = c?.copyOfRange(1, c.size)
      onEnded(CoopLinkEnd(null, caughtKind, catchPacked, left = true))
    }
    // While the engine has not settled, pumping stays on so afterFrame keeps draining until it
    // settles or SETTLE_FRAMES pass.
    pumping = !engine.settled()
  }

  /** Immediate drain without engine exit, for when no battle is active. */
  private fun resetNow() {
    engine.resetBridge()
    pumping = false
    active = false
  }

  private fun reset() {
    outbox.clear()
    ready.clear()
    frame = 0
    givenAt = 0
    givenSenderFrame = 0
    givenAny = false
    sentTrace.setLength(0)
    gotTrace.setLength(0)
    sentN = 0
    gotN = 0
    traceLogged = false
    stuckLogged = false
    totalSent = 0
    totalGiven = 0
    totalHeard = 0
    lastMoved = 0L
    stallLogs = 0
    marked = 0
    lastSeq = -1
    refusals = 0
    downAt = null
    endedSeen = false
    endFrames = 0
    settleFrames = 0
    flushFrames = 0
    reported = false
    active = false
    pumping = false
    cancelled = false
    dropped = 0
    retried = 0
  }

  companion object {
    const val DROP_MS = 60000L
    const val END_LOG_FRAMES = 600
    const val FLUSH_FRAMES = 300
    const val MAX_INBOX = 8192
    const val MAX_INBOX_BYTES = 1048576
    const val MAX_OUTBOX = 4096
    const val MAX_REFUSALS = 1800
    const val PACE_MAX_FRAMES = 60
    const val RESULT_FRAMES = 3600
    const val SETTLE_FRAMES = 1800
    const val STALL_LOGS = 6
    const val STALL_MS = 5000L
    const val STALL_REPEAT_MS = 10000L
    const val STUCK_LOG_FRAMES = 120
    const val TRACE_MAX = 40
  }
}
