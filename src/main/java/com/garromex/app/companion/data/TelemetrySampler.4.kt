package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKit
import kotlinx.coroutines.channels.Channel
import java.util.Locale
import kotlin.time.TimeSource

class TelemetrySampler {
    private var auto: AutoGame? = null
    private var autoOn: Boolean = false
    private var baseCfg: NativeConfig? = null
    private var blocked: BlockedGame? = null
    private var kind: GameKind? = null
    private var kitInUse: GameKit? = null
    private var itemTextChosen: Boolean = false
    private var moveSplitChosen: Boolean = false
    private var unsupportedHackLabel: String? = null
    /** The label shown for the ROM when no best-effort game is in use. */
    private var beLabel: String? = null
    /** Samples spent on a guess while waiting for a party to show up. */
    private var beGuessSamples: Int = 0
    /** Samples since the ROM was last scored. */
    private var beSamples: Int = 0
    /** A picked game the read party did not back up. */
    private var beDoubt: Boolean = false
    /** The game the verdict suggests instead of a doubted pick. */
    private var beSuggest: BestEffort.Candidate? = null
    /** The ROM text, read once. */
    private var beText: BestEffort.RomText? = null
    /** The loaded ROM's identity. */
    private var beCode: String? = null
    private var beSize: Long = 0L
    private var beRev: Int = 0
    private var beSha1: String? = null
    /** The live best-effort match. */
    private var beMatch: BestEffort.Match? = null
    /** How the live match was made, and whether a party confirmed it. */
    private var beSource: BestEffortStore.Source? = null
    private var beVerified: Boolean = false
    /** A match new this session, until the player has seen it. */
    private var beFresh: Boolean = false
    /** The player declined every game for this ROM. */
    private var beDeclined: Boolean = false
    /** The live match is a guess, not a sure fit. */
    private var beGuess: Boolean = false
    /** The last verdict. */
    private var beVerdict: BestEffort.Verdict? = null
    /** Answers from the game picker. */
    private sealed interface PickAnswer {
        /** The player kept the current match. */
        object Keep : PickAnswer
        /** The player wants no game for this ROM. */
        object None : PickAnswer
        /** The player picked a game by its id. */
        class Pick(val id: String) : PickAnswer
        /** The player has seen the new match. */
        object Seen : PickAnswer
    }
    /** Answers from the game picker, taken while sampling. */
    private val answers = Channel<PickAnswer>(Channel.UNLIMITED)
    private fun block(b: BlockedGame) {
        leaveExpansionAuto()
        auto = null
        if (kind == GameKind.EXPANSION) kind = null
        // The expansion kind is cleared first so that the fallback below turns it into FIRERED.
        // Any other kind already set is kept.
        blocked = b; kind = kind ?: GameKind.FIRERED; setNativeCfg(null); baseCfg = null
        beCode = null; beMatch = null; unsupportedHackLabel = "${b.title} is blocked"
    }
    private fun useBestEffort(m: BestEffort.Match) {
        leaveExpansionAuto()
        kind = m.candidate.kind; setNativeCfg(m.config); baseCfg = m.candidate.cfg
        unsupportedHackLabel = null; beMatch = m
        itemTextChosen = false; moveSplitChosen = false
    }
    private fun dropBestEffort() {
        beMatch = null; baseCfg = null; setNativeCfg(null)
        // With no match, the kind falls back to the ROM code's family.
        kind = if (BestEffort.isFireRedFamily(beCode)) GameKind.FIRERED else GameKind.EMERALD
        unsupportedHackLabel = beLabel
        beFresh = false; beGuess = false; beDoubt = false; beSuggest = null
        itemTextChosen = false; moveSplitChosen = false; resetNativeBagCache()
        leaveExpansionAuto()
    }
    private fun save(m: BestEffort.Match, source: BestEffortStore.Source?, verified: Boolean) {
        beSource = source; beVerified = verified
        // Without a SHA-1 the in-memory source and verified flag still change, but nothing is
        // stored.
        val sha = beSha1 ?: return
        BestEffortStore.save(sha, m, source, verified)
    }
    private fun takeAnswers(reader: MemoryReader) {
        while (true) {
            // All queued answers are drained without suspending, so the sampler never waits on the
            // picker.
            val a = answers.tryReceive().getOrNull() ?: break
            when (a) {
                PickAnswer.Seen -> beFresh = false
                PickAnswer.Keep -> beMatch?.let { m ->
                    beDoubt = false; beSuggest = null
                    save(m, BestEffortStore.Source.PICKED, true)
                }
                PickAnswer.None -> {
                    dropBestEffort()
                    beDeclined = true
                    beSha1?.let { BestEffortStore.decline(it) }
                }
                is PickAnswer.Pick -> {
                    // An unknown id, or a ROM with no code, skips this answer and moves on to the
                    // next one.
                    val cand = BestEffort.candidate(a.id) ?: continue
                    val code = beCode ?: continue
                    val verdict = verdict(reader, code)
                    val fit = verdict?.fits?.firstOrNull { it.candidate == cand }
                    // A game with no fit in the verdict is still used, with every part listed and
                    // offset 0. It is saved as verified only when its fit is sure.
                    val m = fit?.match() ?: BestEffort.Match(
                        cand, false, BestEffort.Part.entries.toSet(), 0,
                    )
                    // Dropping first resets the guess, doubt and fresh flags before the picked
                    // match goes live. A pick also undoes an earlier decline.
                    dropBestEffort(); useBestEffort(m); beDeclined = false
                    save(m, BestEffortStore.Source.PICKED, verified = fit?.sure == true)
                    Logs.i("best effort: picked ${cand.id} off=${m.off} for sha1=$beSha1")
                }
            }
        }
    }
    /** Score the loaded ROM. The plaintext read happens once per ROM. */
    private fun verdict(reader: MemoryReader, code: String): BestEffort.Verdict? {
        // The ROM text is cached only after a successful read, so a failed read returns null here
        // and is retried on the next scoring.
        val text = beText ?: runCatching {
            val mark = TimeSource.Monotonic.markNow()
            val t = BestEffort.romText(reader, code, beSize)
            Logs.i("best effort: ROM text read in ${mark.elapsedNow().inWholeMilliseconds} ms")
            t
        }.getOrElse { return null }.also { beText = it }
        return BestEffort.evaluate(reader, code, beSize, text).also { beVerdict = it }
    }
    /** Match the unknown ROM to a known game from its text and the party read. */
    private fun runBestEffort(reader: MemoryReader) {
        val code = beCode ?: return
        if (autoOn) return
        // The ROM is rescored only while no match exists and the player has not declined, or while
        // a match is neither verified nor doubted. Once a verdict exists and neither holds,
        // sampling stops here.
        val awaitDeclaration = beMatch == null && !beDeclined
        val awaitVerified = beMatch != null && !beVerified && !beDoubt
        if (beVerdict != null && !awaitDeclaration && !awaitVerified) return
        // A guess that never reads a party is dropped so the player is asked instead.
        if (beGuess && ++beGuessSamples > 600) {
            val id = beMatch?.candidate?.id
            Logs.i("best effort: guess $id never read a party, asking")
            dropBestEffort()
            return
        }
        // The ROM is scored on every fifth sample that gets past the checks above, after which the
        // count restarts from zero.
        if (++beSamples < 5) return
        beSamples = 0
        val verdict = verdict(reader, code) ?: return
        val sure = verdict.sure
        // A picked game follows its fit when the fit's offsets differ from the stored ones.
        val followed = beMatch?.takeIf { beSource == BestEffortStore.Source.PICKED }
            ?.let { m -> verdict.fits.firstOrNull { it.candidate == m.candidate } }
            ?.match()
            ?.takeIf { it.off != beMatch!!.off || it.full != beMatch!!.full
                || it.moved != beMatch!!.moved }
        // Following the fit happens before the verified check below, so a verified picked game
        // still takes new offsets.
        if (followed != null) {
            useBestEffort(followed)
            save(followed, beSource, beVerified)
        }
        // A verified match is never rescored past this point.
        if (beMatch != null && beVerified) return
        val m = beMatch
        if (m == null) {
            if (!beDeclined) {
                // A sure fit wins over a guess. With neither, nothing is chosen and the next
                // scoring tries again.
                val cand = sure ?: verdict.guess ?: return
                val match = cand.match()
                useBestEffort(match); beFresh = true
                beGuess = sure == null
                beGuessSamples = 0
                save(match, BestEffortStore.Source.AUTO, verified = sure != null)
                val label = if (sure != null) "sure" else "guess"
                Logs.i("best effort: $label ${match.candidate.id} off=${match.off} for sha1=$beSha1")
            }
        } else when {
            // Without a party the verdict can neither confirm nor contradict the match, so nothing
            // changes.
            !verdict.sawParty -> Unit
            sure != null && sure.candidate.kind == m.candidate.kind -> {
                // An automatic match is replaced by the sure fit's match. A picked match keeps its
                // own offsets and is only marked verified.
                val match = if (beSource == BestEffortStore.Source.AUTO) sure.match() else m
                if (match.candidate != m.candidate) useBestEffort(match)
                beGuess = false
                save(match, beSource, verified = true)
            }
            else -> {
                // A picked game is never dropped by the scorer. It is either confirmed or flagged
                // for the player.
                if (beSource != BestEffortStore.Source.AUTO) {
                    // A picked game stays; it is confirmed when its own fit holds the shown party,
                    // otherwise it is marked as doubted.
                    val own = verdict.fits.firstOrNull { it.candidate == m.candidate }
                    if (sure == null && own?.let { it.party != null && it.shownHolds } == true) {
                        save(m, beSource, verified = true)
                        return
                    }
                    beDoubt = true
                    beSuggest = sure?.candidate
                    return
                }
                // A contradicted automatic match is dropped. It is replaced by a sure fit, or its
                // stored record is forgotten so the ROM starts over.
                dropBestEffort()
                if (sure != null) {
                    useBestEffort(sure.match()); beFresh = true
                    save(sure.match(), BestEffortStore.Source.AUTO, verified = true)
                } else {
                    beSha1?.let { BestEffortStore.forget(it) }
                }
            }
        }
    }
    fun sample(reader: MemoryReader): SnapshotView {
        val raw = sampleUntagged(reader)
        val s = raw.copy(
            bestEffort = beMatch?.let {
                BestEffortView(
                    it.candidate.title, it.full, it.off, beFresh,
                    // The report is offered only for a fresh, non-guessed match.
                    beSha1?.takeIf { beFresh && !beGuess }?.let { sha ->
                        BestEffortReport(
                            sha.lowercase(Locale.ROOT), beSize, beCode ?: "", beRev,
                            it.candidate.id, it.full, it.off,
                        )
                    },
                    pickCode = it.candidate.id,
                    pickReal = beSource == BestEffortStore.Source.PICKED,
                    guess = beGuess,
                    doubt = beDoubt,
                    suggest = beSuggest?.title,
                )
            },
            gamePicker = beCode?.let { gamePicker(it) },
            kit = kitInUse?.let { KitView(it.info.id, it.info.name, it.info.author, it.official) },
        )
        // A guess that has read no party does not show the battle table.
        val tableUp = s.inBattle && !(beGuess && beMatch != null && s.party.isEmpty())
        // An unsupported ROM reports no kind. Otherwise the chosen kind is used, or the active
        // game while connected.
        val kind = when {
            s.unsupported -> null
            else -> this.kind ?: if (s.connected) activeGame else null
        }
        return s.copy(
            inBattle = tableUp,
            kind = kind,
            romGameCode = romGameCode, romLanguage = romLanguage,
        )
    }
    private fun gamePicker(code: String): GamePickerView {
        val v = beVerdict
        val selected = beMatch?.candidate?.id
        val options = v?.fits?.map { GameOption(it.candidate.id, it.candidate.title, v.likely(it), it.party != null) }
            ?: BestEffort.candidatesFor(code).map { GameOption(it.id, it.title, false, false) }
        return GamePickerView(
            // One option per title, preferring the selected game.
            games = options.groupBy { it.title }.values.map { g -> g.firstOrNull { it.id == selected } ?: g.first() },
            selected = selected,
            miss = if (beMatch == null) v?.miss else null,
            declined = beDeclined,
        )
    }
}
