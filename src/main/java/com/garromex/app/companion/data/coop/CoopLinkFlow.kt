package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.save.Gen3BoxMon
import kotlin.random.Random

/**
 * Drives one link battle between two players: the offer and its answer, the start
 * on both sides, the story trainer join, and what is written to the game after the
 * battle (caught Pokemon, blackout, save).
 *
 * One battle at a time. The UI is reached through [CoopHostUi] and [CoopPartnerUi],
 * the game through [CoopLinkEngine].
 */
class CoopLinkFlow(
    private val core: CoopCore,
    private val engine: CoopLinkEngine,
    private val channel: CoopBattleChannel,
    private val now: () -> Long,
    private val hostUi: CoopHostUi,
    private val partnerUi: CoopPartnerUi,
    beforeSave: () -> Boolean,
    private val env: CoopLinkEnv,
    private val newId: () -> Int = { Random.nextInt(1, Int.MAX_VALUE) },
    /**
     * Extra wait in ms before a story offer goes out, so two sides seeing the same
     * story trainer do not offer at the same moment.
     */
    private val token: Int = Random.nextInt(0, 1000),
    /** Where unfinished catches are kept. Memory by default. */
    private val store: CoopCatchStore = MemoryCatchStore(),
) {

  companion object {
    /** How often unacknowledged catches are sent to the partner again. */
    const val CAUGHT_RESEND_MS = 2_000L

    /** How long a start may wait for the other side. */
    const val START_WAIT_MS = 15_000L

    /** Failed start tries before the battle is called off. */
    const val MAX_GO_TRIES = 120

    /** How long a full party pauses taking new catches from the partner. */
    const val NO_ROOM_BACKOFF_MS = 60_000L

    /** Offer kind of a story trainer battle. */
    const val STORY = 4

    /** How long an armed story join may wait for the battle before it is called off. */
    const val STORY_ARM_MS = 300_000L

    /** How often the story position is looked at while idle. */
    const val STORY_LOOK_MS = 100L

    /** How long the partner's story event counts as pending after it was seen. */
    const val STORY_PENDING_MS = 8_000L

    /** How long a dropped story join waits for the game to free its script before the blackout is owed. */
    const val ABORT_WAIT_MS = 120_000L
  }

  private val sink =
      object : CoopBattleUiSink {
        override fun linkWait(secondsLeft: Int) = hostUi.linkWait(secondsLeft)

        override fun notice(text: String) = hostUi.notice(text)

        // A clear from the battle clears both the host and the partner UI.
        override fun clear() {
          hostUi.clear()
          partnerUi.clear()
        }
      }

  val battle = CoopLinkBattle(engine, channel, sink, now)
  private val ops = CoopOpQueue(core, beforeSave, { hostUi.notice(it) }, { env.log(it) }, now, ::opDone)
  @Volatile private var phase: Phase = Phase.IDLE

  var mySpot: CoopJoinRules.Spot? = null
  var partnerSpot: CoopJoinRules.Spot? = null

  private var kind = 0
  var range: Int = 8

  private var battleId = 0
  private var trainerA = 0
  private var trainerB = 0
  private var partnerFree = false

  private var partnerReady = false
  private var partnerStory = 0
  private var storyDone = 0

  var onEnded: (CoopLinkEnd) -> Unit = {}

  private var wantSave = false
  private var blackoutOwed = false
  private var otherName: ByteArray = COOP_NO_NAME
  private var otherGender = 0
  private var otherOt = 0
  private var isHost = false
  private var partnerLeft = false
  private var readyEarly = false

  // Retry state of the start calls.
  private var lastPartnerGo = Int.MIN_VALUE
  private var partnerTries = 0
  private var tries = 0

  // Both sides' join state machines and the offer being answered.
  private var join = CoopHostJoin(now)
  private var partnerJoin = CoopPartnerJoin(now)
  private var offer: CoopBattleMsg.Offer? = null

  private var storySeenAt = 0L
  private var lastStoryLook = 0L
  private var storyDrop = false
  private var storyGoSeen = false

  private var phaseAt = 0L

  /** A dropped story join still has to free the game's script before the blackout. */
  private var abortRelease = false

  /** When a caught Pokemon last found no room. */
  private var noRoomAt = 0L

  /** Changes the phase and leaves a line in the log. */
  private fun setPhase(p: Phase) {
    if (phase != p) {
      val from = phase
      log("phase $from -> $p (battle $battleId, kind $kind, ${if (isHost) "host" else "partner"})")
      phase = p
    }
  }

  private fun log(text: String) {
    env.log("flow: $text")
  }

  /** The native side's own words for its last refusal. */
  private fun why(): String {
    val n = engine.refused()
    return n.ifEmpty { "no native refusal text" }
  }

  val busy: Boolean
    get() =
        when (phase) {
          // An owed blackout keeps the flow busy even while idle.
          Phase.IDLE -> blackoutOwed
          Phase.H_ASKING -> kind != STORY
          Phase.P_PROMPT, Phase.S_ARMED -> false
          else -> true
        }

  val armed: Boolean
    get() = phase == Phase.S_ARMED

  val holdGame: Boolean get() = (phase == Phase.H_ASKING && kind != STORY && join.holdGame) ||
      phase == Phase.H_WAIT

  /**
   * True when this story event belongs to an offer being made or answered, or to
   * the partner's story event seen lately while an offer may still follow.
   */
  fun storyPending(eventId: Int): Boolean {
    if (eventId == 0) return false
    return when (phase) {
      Phase.P_PROMPT, Phase.H_ASKING ->
          kind == STORY || offer?.kind == STORY
      // These are the same conditions storyIdle checks before offering, limited to 8 s after the
      // partner's story event was first seen.
      Phase.IDLE ->
          eventId == partnerStory &&
          eventId != storyDone &&
          channel.connected &&
          partnerReady &&
          partnerFree &&
          env.selfReady() &&
          storySeenAt != 0L &&
          now() - storySeenAt < STORY_PENDING_MS
      else -> false
    }
  }

  fun beforeFrame(mayOffer: Boolean = true) {
    when (phase) {
      Phase.IDLE -> {
        lateStep()
        owedStep()
        // No offer is made while the battle still pumps or a blackout is owed.
        if (mayOffer && !battle.pumping && !blackoutOwed) idle()
      }
      Phase.P_PROMPT -> prompting()
      Phase.S_ARMED -> storyTick()
      Phase.H_ASKING -> asking()
      Phase.H_WAIT -> hostWaiting()
      Phase.H_GO -> hostGo()
      Phase.P_START -> partnerStart()
      Phase.RUNNING -> {
        if (!battle.active && !battle.pumping) toAfter()
      }
      Phase.AFTER -> after()
    }
    // Pending catches are resent in every phase, not just when idle.
    resendCaught()
  }

  fun afterFrame() = battle.afterFrame()

  // --- Inbound dispatch -------------------------------------------------------

  fun onMessage(m: CoopBattleMsg) {
    if (m is CoopBattleMsg.Offer || m is CoopBattleMsg.Answer || m is CoopBattleMsg.Cancel ||
        m is CoopBattleMsg.LinkReady) {
      log("heard ${describe(m)} in phase $phase")
    }
    when (m) {
      is CoopBattleMsg.Status -> {
        partnerFree = m.free
        partnerReady = m.ready
        partnerStory = m.story
      }
      is CoopBattleMsg.Offer -> offered(m)
      is CoopBattleMsg.Answer ->
          if (phase == Phase.H_ASKING && m.battleId == battleId) {
            // An offer that was answered, or that lost its link, is not cancelled on the other
            // side when it ends.
            heard = true
            join.onAnswer(m)
          }
      is CoopBattleMsg.Cancel ->
          if (m.battleId == battleId) cancelled(m.reason)
      is CoopBattleMsg.LinkReady ->
          if (m.battleId == battleId) {
            when (phase) {
              Phase.H_WAIT -> {
                setPhase(Phase.H_GO)
                phaseAt = now()
                tries = 0
              }
              /** The partner may be ready before the host has taken its answer. */
              Phase.H_ASKING ->
                  if (isHost) readyEarly = true
              else -> {}
            }
          }
      is CoopBattleMsg.LinkBlock -> battle.onMessage(m)
      is CoopBattleMsg.StoryState -> storyMessage(m)
      is CoopBattleMsg.CaughtMon -> caughtMessage(m)
      is CoopBattleMsg.ResultAck -> store.removePending(env.pairKey(), m.battleId)
      else -> {}
    }
  }

  fun linkChanged(connected: Boolean) {
    log("link ${if (connected) "up" else "down"} in phase $phase")
    // A fresh link sends the pending catches on the next frame.
    if (connected) caughtSent = 0
    when (phase) {
      Phase.P_PROMPT -> {
        if (!connected) {
          partnerUi.clear()
          reset()
        }
      }
      /** An armed story join starts its grace timer while the link is down. */
      Phase.S_ARMED -> {
        if (!connected) {
          // Only the first drop sets the time. A second drop while already down does not restart
          // the 60 s grace.
          if (armDownAt == 0L) armDownAt = now()
        } else if (armDownAt != 0L) {
          armDownAt = 0L
          hostUi.clear()
        }
      }
      Phase.H_ASKING -> {
        if (!connected) {
          heard = true
          join.linkLost()
        }
      }
      /** Without the link the start cannot finish: call the battle off. */
      Phase.H_WAIT, Phase.H_GO, Phase.P_START -> {
        // The link is already down, so no Cancel is sent.
        if (!connected) failStart(CoopCancel.LINK, announce = false)
      }
      Phase.RUNNING -> {
        if (connected) battle.linkUp() else battle.linkDown()
      }
      else -> {}
    }
  }

  // --- Open asks ---------------------------------------------------------------

  fun cancelAsking() {
    if (phase == Phase.H_ASKING || phase == Phase.H_WAIT) {
      send(CoopBattleMsg.Cancel(battleId, CoopCancel.TIMEOUT))
      join.onCancel(battleId)
      hostUi.clear()
      battle.forget()
      reset()
    }
  }

  /**
   * The team is checked and the engine installed (and armed for a story trainer)
   * before the answer is sent; anything failing turns the answer into a decline.
   */
  fun answerPrompt(accept: Boolean) {
    val o = offer ?: return
    if (phase != Phase.P_PROMPT) return
    partnerUi.clear()
    val team = env.party()
    val teamCopy =
        team.fold(ByteArray(0)) { acc, m ->
          acc + m
        }
    val prep = if (accept) CoopBattle.armArguments(teamCopy, team.size) else null
    val installed = prep != null && engine.install()
    val ready = installed && (o.kind != STORY || engine.storyArm(o.trainerA))
    // The prep == null test is already covered by ready. It only lets prep be used as non-null
    // below.
    if (!ready || prep == null) {
      log("partner declines its own accept: team ${if (prep == null) "refused" else "ok"}, install $installed, story arm $ready (${why()})")
      partnerJoin.decline()
      send(CoopBattleMsg.Answer(o.battleId, false))
      reset()
      return
    }
    val acceptedId = partnerJoin.accept()
    if (acceptedId == null) {
      if (o.kind == STORY) engine.storyDisarm()
      reset()
      return
    }
    val id = env.identity()
    val prepared = prep.partner
    val ableSlots = CoopBattle.ableSlots(teamCopy, team.size)
    battleId = acceptedId
    kind = o.kind
    trainerA = o.trainerA
    trainerB = o.trainerB
    otherName = o.hostName
    otherGender = o.hostGender
    otherOt = o.hostOtId
    isHost = false
    phaseAt = now()
    tries = 0
    partnerTries = 0
    // MIN_VALUE makes the first partnerGo result differ from the last one, so it is always logged.
    lastPartnerGo = Int.MIN_VALUE
    storyGoSeen = false
    // -1 makes the first story state read differ from it and be sent, as long as the engine never
    // reports -1.
    storySent = -1
    otherStory = 0
    val sent =
        send(
            CoopBattleMsg.Answer(
                acceptedId,
                true,
                prepared,
                prep.count,
                id.name,
                id.gender,
                id.otId,
                ableSlots,
            ),
        )
    if (!sent) {
      if (kind == STORY) engine.storyDisarm()
      reset()
      return
    }
    battle.expect(acceptedId)
    if (kind == STORY) {
      setPhase(Phase.S_ARMED)
      hostUi.notice("YOU JOINED. TALK TO THE TRAINER.")
    } else {
      setPhase(Phase.P_START)
    }
  }

  // --- Our own player leaves --------------------------------------------------

  fun stopNow() {
    when (phase) {
      Phase.IDLE -> {
        if (blackoutOwed) {
          env.log("closed with a story blackout still owed")
          blackoutOwed = false
        }
        battle.stop()
      }
      Phase.P_PROMPT -> {
        partnerUi.clear()
        reset()
      }
      Phase.S_ARMED -> {
        send(CoopBattleMsg.Cancel(battleId, CoopCancel.CLOSED))
        stopDisarm()
        battle.forget()
        reset()
      }
      Phase.H_ASKING, Phase.H_WAIT, Phase.H_GO -> {
        send(CoopBattleMsg.Cancel(battleId, CoopCancel.CLOSED))
        hostUi.clear()
        battle.forget()
        reset()
      }
      Phase.P_START -> {
        send(CoopBattleMsg.Cancel(battleId, CoopCancel.CLOSED))
        battle.forget()
        reset()
      }
      Phase.RUNNING -> battle.stop()
      Phase.AFTER -> {
        if (!ops.empty) env.log("closed with changes still to write")
        ops.clear()
        battle.stop()
        reset()
      }
    }
  }

  // --- Driver entry -----------------------------------------------------------

  private fun idle() {
    // startHandled allows one offer per held start. It is cleared once the game no longer holds
    // one.
    if (engine.hostHold()) {
      if (startHandled) return
      startHandled = true
      offerBattle()
      return
    }
    startHandled = false
    storyIdle()
  }

  /** Offers the battle the game is holding at its start, if the partner may join it. */
  private fun offerBattle() {
    val trainers = core.joinTrainers()
    val k = core.joinKind()
    // With no trainers listed, the foe is 0.
    val foe = if (trainers.isNotEmpty()) trainers[0] else 0
    /** A story trainer is only joined through the story offer. */
    val battleKind: Int
    // A kind-3 battle against a story trainer is passed to mayOffer as kind 0.
    if (k == 3 && CoopStory.isStoryTrainer(foe)) {
      env.log("a story trainer battle is not offered as an everyday one (trainer $foe)")
      battleKind = 0
    } else {
      battleKind = k
    }
    val inRange = CoopJoinRules.nearby(mySpot, partnerSpot, range)
    val go =
        CoopJoinRules.mayOffer(
            battleKind,
            channel.connected,
            partnerReady,
            partnerFree,
            inRange,
            env.selfReady(),
        )
    log(
        "battle start held: kind $battleKind, connected ${channel.connected}, partner ready $partnerReady free $partnerFree, nearby $inRange, self ready ${env.selfReady()} -> ${if (go) "offering" else "no offer"}",
    )
    if (!go) return
    val second = if (1 < trainers.size) trainers[1] else 0
    sendOffer(battleKind, foe, second, env.foeSpecies())
  }

  private var startHandled = false

  /** Sends a new offer as host. Returns whether it was sent. */
  private fun sendOffer(k: Int, a: Int, b: Int, species: Int): Boolean {
    val id = env.identity()
    kind = k
    trainerA = a
    trainerB = b
    battleId = newId()
    heard = false
    partnerLeft = false
    isHost = true
    readyEarly = false
    val joinNew = CoopHostJoin(now)
    joinNew.battleStarting(battleId, true)
    join = joinNew
    battle.expect(battleId)
    if (!send(CoopBattleMsg.Offer(battleId, k, a, b, species, id.name, id.gender, id.otId))) {
      /** An offer that could not be sent leaves nothing behind. */
      battle.forget()
      reset()
      return false
    }
    setPhase(Phase.H_ASKING)
    return true
  }

  // --- Host state -------------------------------------------------------------

  /** Whole seconds left of the 30 s answer window, rounded up. */
  private fun secondsLeft(since: Long): Int {
    val left = 30_000L - (now() - since)
    // 30_000 ms minus elapsed, rounded up to whole seconds. 14_001 ms left shows 15, 1 ms shows 1,
    // and 0 or less shows 0.
    return if (left <= 0L) 0 else ((left + 999) / 1000).toInt()
  }

  private fun asking() {
    join.tick()
    when (val j = join.state) {
      is CoopHostJoin.Asking -> hostUi.asking(env.partnerName(), secondsLeft(j.since))
      is CoopHostJoin.Accepted -> accepted(j.answer)
      else -> {
        log("the offer ended without a start: ${j::class.simpleName}, heard $heard")
        /** Only an offer nobody answered is cancelled on the other side. */
        if (!heard) send(CoopBattleMsg.Cancel(battleId, CoopCancel.TIMEOUT))
        hostUi.clear()
        // A failed story offer marks its event done, so it is not offered again at once.
        if (kind == STORY) storyDone = ownStoryId()
        reset()
      }
    }
  }

  private fun accepted(a: CoopBattleMsg.Answer) {
    hostUi.clear()
    // partnerLeft is set by a Cancel that arrives after the accept was taken.
    if (partnerLeft) {
      /** The partner cancelled after its accept arrived. */
      reset()
      return
    }
    for (i in 0 until a.count) {
      // Each Pokemon takes 100 bytes of the team. A team shorter than count × 100 bytes makes
      // copyOfRange throw.
      if (CoopBattle.check(a.team.copyOfRange(i * 100, (i + 1) * 100)) != CoopMonCheck.Ok) {
        log("the partner team failed the check (${a.count} Pokemon)")
        failStart(CoopCancel.DECLINED, announce = true)
        return
      }
    }
    otherName = a.name
    otherGender = a.gender
    otherOt = a.otId
    phaseAt = now()
    tries = 0
    val installed = engine.install()
    log("host install: $installed (${why()})")
    if (installed) {
      battle.expect(battleId)
    } else {
      failStart(CoopCancel.ENGINE, announce = true)
      return
    }
    if (kind == STORY) {
      if (!engine.storyArm(trainerA)) {
        failStart(CoopCancel.ENGINE, announce = true)
        return
      }
      setPhase(Phase.S_ARMED)
      storySent = -1
      otherStory = 0
      storyGoSeen = false
      hostUi.notice("YOU JOINED. TALK TO THE TRAINER.")
    } else {
      setPhase(Phase.H_WAIT)
      /** The partner's LinkReady came before its answer was taken. */
      if (readyEarly) {
        readyEarly = false
        setPhase(Phase.H_GO)
        phaseAt = now()
        tries = 0
      }
    }
  }

  private fun hostWaiting() {
    if (now() - phaseAt >= START_WAIT_MS) {
      failStart(CoopCancel.TIMEOUT, announce = true)
      return
    }
    // This uses the same round-up as secondsLeft, over START_WAIT_MS.
    hostUi.asking(env.partnerName(), ((START_WAIT_MS - (now() - phaseAt) + 999) / 1000).toInt())
  }

  /** hostGo, retried once a frame up to [MAX_GO_TRIES] times. */
  private fun hostGo() {
    hostUi.clear()
    // The host's start needs the game still holding the battle start. Without it the start fails
    // at once.
    if (!engine.hostHold()) {
      log("host hold gone before try $tries (the held battle start is not there any more)")
      failStart(CoopCancel.ENGINE, announce = true)
      return
    }
    val r = battle.start(battleId, false) { if (engine.hostGo(otherName, otherGender, otherOt)) 1 else 0 }
    // This logs the first try, a success, and every 30th try.
    if (r == 1 || tries == 0 || tries % 30 == 0) log("hostGo try $tries: $r (${why()})")
    when (r) {
      1 -> {
        setPhase(Phase.RUNNING)
        phaseAt = now()
      }
      else -> if (++tries >= MAX_GO_TRIES) failStart(CoopCancel.ENGINE, announce = true)
    }
  }

  // --- Partner state ----------------------------------------------------------

  private var heard = false

  private fun offered(m: CoopBattleMsg.Offer) {
    /** Crossed story offers: the one with the lower battle id wins. */
    if (phase == Phase.H_ASKING && kind == STORY && m.kind == STORY && m.battleId < battleId) {
      send(CoopBattleMsg.Cancel(battleId, CoopCancel.BUSY))
      hostUi.clear()
      reset()
    }
    val busyHere = phase != Phase.IDLE || battle.pumping || !core.partnerFree()
    val reply =
        partnerJoin.onOffer(m, !busyHere, env.selfReady())
    if (reply != null) {
      send(reply)
      return
    }
    offer = m
    battleId = m.battleId
    kind = m.kind
    setPhase(Phase.P_PROMPT)
  }

  private fun prompting() {
    partnerJoin.tick()
    val o = offer
    if (partnerJoin.getState() is CoopPartnerJoin.Prompt && o != null) {
      partnerUi.prompt(o, partnerJoin.getSecondsLeft())
    } else {
      partnerUi.clear()
      reset()
    }
  }

  /** partnerGo, retried until it answers 1 or 0, or the start times out. */
  private fun partnerStart() {
    // partnerGo has three outcomes. 1 means started, 0 means failed. Anything else keeps it
    // retrying each frame until START_WAIT_MS runs out.
    val r = battle.start(battleId, false) {
      engine.partnerGo(kind, trainerA, trainerB, otherName, otherGender, otherOt)
    }
    /** Logs changes, the success, and every 30th repeat. */
    if (r != lastPartnerGo || r == 1 || ++partnerTries % 30 == 0) {
      log("partnerGo after ${now() - phaseAt} ms: $r (${why()})")
    }
    lastPartnerGo = r
    when (r) {
      1 -> {
        // The host waits in H_WAIT for this LinkReady before it starts its own half.
        send(CoopBattleMsg.LinkReady(battleId))
        setPhase(Phase.RUNNING)
        phaseAt = now()
      }
      0 -> failStart(CoopCancel.ENGINE, announce = true)
      else ->
          if (now() - phaseAt >= START_WAIT_MS) failStart(CoopCancel.TIMEOUT, announce = true)
    }
  }

  // --- Story trainers ----------------------------------------------------------

  private fun ownStoryId(): Int = env.storyAt().eventId

  /** Offers a story trainer join once both sides stand at a matching story event. */
  private fun storyIdle() {
    if (now() - lastStoryLook < STORY_LOOK_MS) return
    lastStoryLook = now()
    val my = env.storyAt()
    // storyDone blocks offers only while we still stand at that same event. Moving to any other
    // event clears it.
    if (my.eventId != storyDone) storyDone = 0
    val theirs =
        if (partnerStory != 0) CoopJoinRules.StoryAt(partnerStory, storyTrainerOf(partnerStory), false)
        else CoopJoinRules.StoryAt.NONE
    val go =
        CoopJoinRules.storyOffer(my, theirs, partnerFree && partnerReady) &&
        channel.connected &&
        env.selfReady() &&
        my.eventId != storyDone
    if (!go) {
      storySeenAt = 0
      return
    }
    // The first matching look only starts the timer. The offer goes out once the match has lasted
    // token ms, 0 to 999. With token 350 and looks every 100 ms, that is about 400 ms after the
    // first sight.
    if (storySeenAt == 0L) { storySeenAt = now(); return }
    if (now() - storySeenAt < token) return
    // The event is marked done only if the offer was sent, so an unsent offer is tried again.
    if (sendOffer(STORY, my.trainerId, 0, 0)) storyDone = my.eventId
  }

  /** The only trainer of a story event, or 0. */
  private fun storyTrainerOf(eventId: Int): Int = CoopStory.byId(eventId)?.trainers?.singleOrNull() ?: 0

  private var storySent = -1
  private var otherStory = 0
  private var armDownAt = 0L

  private fun storyTick() {
    if (storyDrop) {
      dropTick()
      return
    }
    /** While the link is down the join waits up to 60 s before it is dropped. */
    if (armDownAt != 0L) {
      val left = 60_000L - (now() - armDownAt)
      if (left > 0) {
        hostUi.linkWait(((left + 999) / 1000).toInt())
        return
      }
      storyDropped()
      return
    }
    val s = engine.storyState()
    // Only changes of state are sent to the other side.
    if (s != storySent) {
      storySent = s
      send(CoopBattleMsg.StoryState(battleId, s))
    }
    if (s == 4 || s == 5) {
      cancelStory(tellPartner = true)
      return
    }
    if (s == 0) {
      cancelStory(tellPartner = true)
      return
    }
    // The 5 minute limit counts from when the join was armed.
    if (now() - phaseAt >= STORY_ARM_MS) {
      cancelStory(tellPartner = true)
      return
    }
    /** The story battle only starts from state 3. */
    if (s != 3) return
    /** The host starts once the partner is at 3 too and tells it to go with state 6. */
    if (isHost && otherStory == 3) {
      // tries counts failed story starts. The join is called off after MAX_GO_TRIES frames.
      val r = battle.start(battleId, true) { if (engine.storyGo(true, otherName, otherGender, otherOt)) 1 else 0 }
      when (r) {
        1 -> {
          send(CoopBattleMsg.StoryState(battleId, 6))
          setPhase(Phase.RUNNING)
          phaseAt = now()
        }
        else -> if (++tries >= MAX_GO_TRIES) cancelStory(tellPartner = true)
      }
    } else if (!isHost && storyGoSeen) {
      val r = battle.start(battleId, true) { if (engine.storyGo(false, otherName, otherGender, otherOt)) 1 else 0 }
      when (r) {
        1 -> {
          setPhase(Phase.RUNNING)
          phaseAt = now()
        }
        else -> if (++tries >= MAX_GO_TRIES) cancelStory(tellPartner = true)
      }
    }
  }

  private fun storyMessage(m: CoopBattleMsg.StoryState) {
    if (m.battleId != battleId) return
    if (phase != Phase.S_ARMED) return
    /** State 6 is the host's go. */
    if (m.state == 6) {
      // State 6 is never stored as otherStory. It only sets the partner's go flag.
      if (!isHost) {
        storyGoSeen = true
        tries = 0
      }
      return
    }
    otherStory = m.state
  }

  /** The link stayed down too long: the join is dropped and the game is freed in [dropTick]. */
  private fun storyDropped() {
    env.log("story join: the link was down 60 s")
    hostUi.clear()
    hostUi.notice("THE LINK DROPPED. THE BATTLE WAS UNDONE.")
    battle.forget()
    armDownAt = 0L
    storyDrop = true
  }

  private fun dropTick() {
    val s = engine.storyState()
    if (s == 3 || s == 4) {
      /** The script is held: disarm, then free it and black out in [after]. */
      engine.storyDisarm()
      ops.clear()
      abortRelease = true
      storyDrop = false
      setPhase(Phase.AFTER)
      phaseAt = now()
      return
    }
    // Any other state leaves the drop waiting for the next frame.
    if (s == 0 || s == 5) {
      log("dropped story join: the hook is gone, nothing to black out")
      reset()
    }
  }

  private fun cancelStory(tellPartner: Boolean) {
    if (tellPartner) send(CoopBattleMsg.Cancel(battleId, CoopCancel.DECLINED))
    disarmStory()
    hostUi.notice("THE TEAM BATTLE WAS CALLED OFF.")
    battle.forget()
    reset()
  }

  private fun disarmStory() {
    /** A held script (3 or 4) is cancelled, anything else plainly disarmed. */
    val s = engine.storyState()
    if (s == 3 || s == 4) engine.storyCancel() else engine.storyDisarm()
  }

  private fun stopDisarm() {
    /** A held script is also released when our own side closes. */
    val s = engine.storyState()
    // The script is disarmed first. It is released afterwards only if it was held when looked at.
    engine.storyDisarm()
    if (s == 3 || s == 4) engine.releaseScript()
  }

  // --- Cancellations ----------------------------------------------------------

  private fun cancelled(reason: CoopCancel) {
    heard = true
    when (phase) {
      Phase.P_PROMPT -> {
        partnerJoin.onCancel(battleId)
        partnerUi.clear()
        reset()
      }
      Phase.S_ARMED -> {
        /** A dropped join is finished by [dropTick]. */
        if (!storyDrop) {
          disarmStory()
          hostUi.notice("THE TEAM BATTLE WAS CALLED OFF.")
          battle.forget()
          reset()
        }
      }
      Phase.H_ASKING -> {
        join.onCancel(battleId)
        // A Cancel that arrives after the accept is only flagged here. accepted then drops the
        // battle.
        if (join.state is CoopHostJoin.Accepted) partnerLeft = true
      }
      Phase.H_WAIT, Phase.H_GO -> {
        hostUi.clear()
        hostUi.notice("YOUR PARTNER LEFT. THE BATTLE WAS UNDONE.")
        battle.forget()
        reset()
      }
      Phase.P_START -> {
        battle.forget()
        partnerUi.notice("YOUR PARTNER LEFT. THE BATTLE WAS UNDONE.")
        reset()
      }
      Phase.RUNNING -> {
        /** These reasons mean the other side never started its half. */
        val engineErr =
            reason == CoopCancel.ENGINE || reason == CoopCancel.TIMEOUT || reason == CoopCancel.DECLINED || reason == CoopCancel.BUSY
        if (engineErr) {
          log("the other side could not start its half: $reason")
          hostUi.notice("THE BATTLE COULD NOT START TOGETHER.")
          battle.abandon()
        } else {
          battle.onMessage(CoopBattleMsg.Cancel(battleId, reason))
        }
      }
      else -> {}
    }
  }

  private fun failStart(reason: CoopCancel, announce: Boolean) {
    val side = if (isHost) "host" else "partner"
    log("start failed: $reason ($side, phase $phase, told $announce, ${now() - phaseAt} ms in, native: ${why()})")
    if (announce) send(CoopBattleMsg.Cancel(battleId, reason))
    hostUi.clear()
    partnerUi.clear()
    // DECLINED and LINK end the start without a notice.
    if (reason != CoopCancel.DECLINED && reason != CoopCancel.LINK) {
      if (isHost) hostUi.notice("THE BATTLE COULD NOT START TOGETHER.") else partnerUi.notice("THE BATTLE COULD NOT START TOGETHER.")
    }
    battle.forget()
    reset()
  }

  // --- After + outboxes ---------------------------------------------------------

  private var caughtSent = 0L

  private fun toAfter() {
    if (phase == Phase.RUNNING) {
      setPhase(Phase.AFTER)
      phaseAt = now()
    }
  }

  private fun ended(end: CoopLinkEnd) {
    onEnded(end)
    val result = end.result
    // Byte 1 of the result is read unsigned. It is 0 when there is no result or the result is
    // shorter than 2 bytes.
    val outcome = result?.getOrNull(1)?.toInt()?.and(0xFF) ?: 0
    wantSave = false
    val list = ArrayList<CoopOp>()
    if (isHost) {
      when (end.caughtBy) {
        1 -> end.caught?.let {
          if (CoopBattle.check(it) == CoopMonCheck.Ok) {
            // The host's own catch is stored as pending before it is given. If the save never
            // completes, ownStep replays it. The entry is removed only when opDone sees a Save
            // with result 1.
            store.addPending(ownKey(), battleId, it)
            list.add(CoopOp.GiveMon(it))
            wantSave = true
          } else env.log("the host's own catch is refused by the check")
        }
        2 -> end.caught?.let {
          /** Kept until the partner acknowledges it. */
          store.addPending(env.pairKey(), battleId, it)
          caughtSent = 0
        }
      }
    }
    /** Anything changed in the battle result makes a save due. */
    if (result != null) {
      val got = (result[4].toInt() and 0xFF) or ((result[5].toInt() and 0xFF) shl 8) or
          (result[6].toInt() and 0xFF) or ((result[7].toInt() and 0xFF) shl 8)
      // Bytes 8 to 11 are read little-endian. For example 0x10, 0x27, 0x00, 0x00 gives 10000. The
      // result must hold at least 12 bytes, or these reads throw.
      val gold = (result[8].toInt() and 0xFF) or ((result[9].toInt() and 0xFF) shl 8) or
          ((result[10].toInt() and 0xFF) shl 16) or ((result[11].toInt() and 0xFF) shl 24)
      // Only bit 0 of byte 2 counts here.
      val seenOwn = (result[2].toInt() and 0x01) != 0
      // A story battle with outcome 1 always makes a save due, even when nothing else changed.
      if (got != 0 || gold != 0 || seenOwn || (kind == STORY && outcome == 1)) {
        wantSave = true
      }
    }
    ops.load(list)
    if (isHost && end.caughtBy == 1) {
      if (list.any { it is CoopOp.GiveMon }) {
        ownUnsaved.add(battleId)
        ownTried.add(battleId)
      }
    }

    setPhase(Phase.AFTER)
    phaseAt = now()
  }

  private fun after() {
    /** A dropped story join first frees the game's script, then blacks out and saves. */
    if (abortRelease) {
      // A result of 0 or more means the script was freed.
      if (engine.releaseScript() >= 0) {
        abortRelease = false
        ops.load(listOf(CoopOp.WhiteOut, CoopOp.Save))
      } else {
        /** Not freed in time: the blackout is owed until it is. */
        if (now() - phaseAt > ABORT_WAIT_MS) {
          env.log("story join: the game never freed in 120 s: the blackout waits for it")
          abortRelease = false
          reset()
          blackoutOwed = true
        }
      }
      return
    }
    if (!wantSave && ops.empty) {
      reset()
      return
    }
    /** The save goes last, after the other changes. */
    if (wantSave) {
      wantSave = false
      ops.append(CoopOp.Save)
    }
    if (ops.empty) {
      reset()
      return
    }
    ops.step()
  }

  // --- Caught Pokemon, both directions ------------------------------------------

  private val unsaved = LinkedHashMap<String, Int>() /** token -> battle id */

  private fun caughtMessage(m: CoopBattleMsg.CaughtMon) {
    /** Only catches made by the partner are given here. */
    if (m.by != 2) return
    val key = CoopCatchStore.givenToken(m.battleId, m.mon)
    // The order matters. Already saved means a fresh ack. Given but unsaved means a save only.
    // Refused, backing off, or already queued means the message is ignored.
    if (key in store.given(env.pairKey())) {
      /** Already given and saved: acknowledge again. */
      send(CoopBattleMsg.ResultAck(m.battleId))
      return
    }
    if (key in unsaved) {
      /** Given but not saved yet: save again when nothing else is running. */
      if (ops.empty && phase == Phase.IDLE) ops.load(listOf(CoopOp.Save))
      return
    }
    if (key in refusedCatches) return
    // For 60 s after a no-room result, every new partner catch is ignored. They are not lost: the
    // partner keeps resending until it gets an ack.
    if (noRoomAt != 0L && now() - noRoomAt < NO_ROOM_BACKOFF_MS) return
    for (e in lateGive) {
      if (e.first == m.battleId && e.second.contentEquals(m.mon)) return /** already queued */
    }
    val refusal = CoopBattle.check(m.mon).let { (it as? CoopMonCheck.Refused)?.reason }
        ?: if (Gen3BoxMon.read(m.mon, 0).otId.toInt() != env.identity().otId) "carries another OT ID" else null
    if (refusal != null) {
      env.log("caught Pokemon refused: $refusal")
      refusedCatches.add(key)
      return
    }
    // A copy is queued, so later changes to the message bytes cannot alter it.
    lateGive.add(m.battleId to m.mon.copyOf())
  }

  /** Runs queued writes, then gives one waiting catch while the player is on a free field. */
  private fun lateStep() {
    if (!ops.empty) {
      ops.step()
      return
    }
    ownStep()
    val e = lateGive.firstOrNull() ?: return
    if (!core.onFreeField()) return
    val put = core.giveMon(e.second)
    // 2 means no room. That catch is dropped from the queue without an ack, so the partner's
    // resend brings it back once the backoff ends.
    if (put == -1) return /** not possible yet, try again next frame */
    if (put == 2) {
      env.log("no room for the caught Pokemon")
      partnerUi.notice("NO ROOM FOR THE CAUGHT POKEMON.")
      lateGive.removeFirst()
      noRoomAt = now()
      return
    }
    lateGive.removeFirst()
    // The catch stays unsaved until opDone sees the save complete. Only then is it acknowledged.
    unsaved[CoopCatchStore.givenToken(e.first, e.second)] = e.first
    ops.load(listOf(CoopOp.Save))
  }

  // The "#own" suffix keeps the host's own catches apart from the catches owed to the partner in
  // the same store.
  private fun ownKey() = env.pairKey() + "#own"
  private val ownTried = HashSet<Int>()
  private val ownUnsaved = LinkedHashSet<Int>()

  /** Replays one of the host's own kept catches whose save never completed, once per battle. */
  private fun ownStep() {
    if (!core.onFreeField()) return
    // ownTried holds each battle once, so a kept catch is replayed at most once while this object
    // lives, even if that replay fails again.
    val (battle, mon) = store.pending(ownKey()).firstOrNull { it.first !in ownTried } ?: return
    ownTried.add(battle)
    if (CoopBattle.check(mon) != CoopMonCheck.Ok) {
      env.log("a kept catch is refused by the check: dropped")
      store.removePending(ownKey(), battle)
      return
    }
    /** A catch already in the party is only saved, not given a second time. */
    val alreadyThere = env.party().any { it.size >= 8 && it.copyOfRange(0, 8).contentEquals(mon.copyOfRange(0, 8)) }
    env.log("own catch from battle $battle was not saved: ${if (alreadyThere) "already in the party, saving" else "giving it now"}")
    ops.load(if (alreadyThere) listOf(CoopOp.Save) else listOf(CoopOp.GiveMon(mon), CoopOp.Save))
    ownUnsaved.add(battle)
  }

  /** Settles kept catches once their save completed, and acknowledges the partner's. */
  private fun opDone(op: CoopOp, result: Int) {
    /** A give that found no room leaves that catch pending. */
    if (op is CoopOp.GiveMon && result == 2) {
      // A give that found no room takes its battle out of ownUnsaved. The following Save then
      // leaves its pending entry in place for a later try.
      store.pending(ownKey()).find { it.second.contentEquals(op.mon) }?.let { ownUnsaved.remove(it.first) }
      return
    }
    // One successful Save settles every own catch waiting in ownUnsaved at once.
    if (op == CoopOp.Save && ownUnsaved.isNotEmpty() &&
        result == 1) { for (b in ownUnsaved) store.removePending(ownKey(), b); ownUnsaved.clear() }
    if (op != CoopOp.Save || unsaved.isEmpty()) return
    if (result != 1) {
      env.log("the caught Pokemon is in the game but its save did not complete: not acknowledged yet")
      return
    }
    // Every partner catch given since the last save is stored as given and acknowledged. The
    // partner then stops resending it.
    for ((key, battle) in unsaved) {
      store.addGiven(env.pairKey(), key)
      send(CoopBattleMsg.ResultAck(battle))
    }
    unsaved.clear()
  }

  /** An owed blackout runs once the game's script can be released. */
  private fun owedStep() {
    if (!blackoutOwed || !ops.empty) return
    if (engine.releaseScript() < 0) return
    blackoutOwed = false
    ops.load(listOf(CoopOp.WhiteOut, CoopOp.Save))
  }

  private fun resendCaught() {
    if (!channel.connected) return
    // The pending catches are resent at most every 2 s.
    if (caughtSent != 0L && now() - caughtSent < CAUGHT_RESEND_MS) return
    val due = store.pending(env.pairKey())
    if (due.isEmpty()) return
    caughtSent = now()
    for ((battle, mon) in due) send(CoopBattleMsg.CaughtMon(battle, 2, mon))
  }

  // --- Internals ----------------------------------------------------------------

  private fun send(m: CoopBattleMsg): Boolean {
    // A message the wire cannot encode counts as not sent.
    val frame =
        try {
          CoopBattleWire.encode(m)
        } catch (e: IllegalArgumentException) {
          env.log("not sent: ${e.message}")
          return false
        }
    val sent = channel.send(frame.first, frame.second)
    /** The handshake messages are logged. */
    if (m is CoopBattleMsg.Offer || m is CoopBattleMsg.Answer || m is CoopBattleMsg.Cancel ||
        m is CoopBattleMsg.LinkReady) {
      log("sent ${describe(m)}: ${if (sent) "ok" else "the link refused it"}")
    }

    return sent
  }

  private fun describe(m: CoopBattleMsg) = when (m) {
    is CoopBattleMsg.Offer -> "Offer(battle ${m.battleId}, kind ${m.kind}, trainers ${m.trainerA}/${m.trainerB})"
    is CoopBattleMsg.Answer -> "Answer(battle ${m.battleId}, accept ${m.accept}, ${m.count} Pokemon)"
    is CoopBattleMsg.Cancel -> "Cancel(battle ${m.battleId}, ${m.reason})"
    is CoopBattleMsg.LinkReady -> "LinkReady(battle ${m.battleId})"
    else -> m.toString()
  }

  private val lateGive = ArrayDeque<Pair<Int, ByteArray>>()
  /** A catch refused by the check is remembered so it is judged only once. */
  private val refusedCatches = HashSet<String>()

  // reset leaves battleId, blackoutOwed, storyDone and the catch queues and records untouched.
  private fun reset() {
    partnerJoin = CoopPartnerJoin(now)
    offer = null
    setPhase(Phase.IDLE)
    kind = 0
    ops.clear()
    abortRelease = false
    armDownAt = 0L
    storyDrop = false
    wantSave = false
    isHost = false
    readyEarly = false
  }

  init {
    // Battle results reach ended through this hook. ended calls onEnded before anything is
    // written.
    battle.onEnded = { ended(it) }
    battle.log = { env.log(it) }
  }

  private enum class Phase {
    IDLE,
    /** Host: offer out, waiting for the answer. */
    H_ASKING,
    /** Host: answer in, waiting for the partner's LinkReady. */
    H_WAIT,
    /** Host: starting its half of the battle. */
    H_GO,
    /** Both: story trainer join armed, waiting for the battle. */
    S_ARMED,
    /** Partner: the prompt is up. */
    P_PROMPT,
    /** Partner: starting its half of the battle. */
    P_START,
    /** The battle is running. */
    RUNNING,
    /** After the battle: writes to the game and the save. */
    AFTER,
  }
}
