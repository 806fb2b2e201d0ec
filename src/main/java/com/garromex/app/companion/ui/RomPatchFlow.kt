package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.BpsPatch
import com.garromex.app.RomPatchFiles
import com.garromex.app.XdeltaPatch
import com.garromex.app.companion.i18n.tr
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path
import okio.Source
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Everything between "here's a patch file" and "the patched ROM is on
 * disk": reading it, looking for the base ROM, patching on a worker
 * thread, and mapping every refusal to a message the player can act on.
 *
 * Progress calls arrive on the worker thread; they're hopped to the main
 * thread so the state is only ever written there, and a call that lost
 * the race with the end of its phase is dropped by a token.
 *
 * [start] ignores a click during [Step.Patching], and [dismiss] keeps it
 * that way, so a patch in flight is left to deliver its result; only
 * [close] cancels it.
 *
 * Tokens: every [start] and [close] bumps [run]; every progress delivery
 * carries one and is dropped when it no longer matches.
 *
 * Main thread only.
 */
class RomPatchFlow(
    /** Finds the base ROM for the patch; null when the library has none.
     *  Reports 0..1 as it works. */
    private val find: (BpsPatch, fileName: String, progress: (Float) -> Unit) -> Plan?,
    /** Patches and writes the result, reporting 0..1. */
    private val write: (BpsPatch, Plan, (Float) -> Unit) -> Result,
    /** Called with each patched ROM once it's written. */
    private val onAdded: (Result) -> Unit,
) {
    /** A source whose base is already located. */
    class Plan(
        val base: Path,
        val baseLabel: String,
        val dir: Path,
        val name: String,
        /** What passed before this plan was offered (shown on the ready
         *  step), or null. */
        val check: String? = null,
    )

    /** What a format other than BPS hands over: the readout, a search,
     *  a patched-file writer, and a sentence saying what to do when the
     *  search comes up empty. */
    class Other(
        val info: RomPatchFlow.PatchInfo,
        val find: ((Float) -> Unit) -> RomPatchFlow.Plan?,
        val write: (RomPatchFlow.Plan, (Float) -> Unit) -> RomPatchFlow.Result,
        val notFound: () -> String,
    )

    enum class Support {
        LISTED,
        PARTIAL,
        TRYABLE,
        UNLISTED,
    }

    class Result(
        val file: Path,
        val existed: Boolean,
        val support: Support,
        val label: String,
    )

    /** What the patch file is, for the step's readout. */
    class PatchInfo(
        val fileName: String,
        val sourceSize: Long,
        /** The CRC32 a ROM must have to be this patch's base. */
        val sourceCrc: Long,
        /** The size of the ROM a correct apply produces. */
        val targetSize: Long,
        /** The patch's metadata block, when it has one. Empty otherwise. */
        val metadata: String,
        /** The base the patch names, when the format carries one. */
        val madeFor: String? = null,
    ) {
        /** [madeFor], or else the known base this patch's CRC identifies, or null. */
        val knownBase: String? get() = madeFor ?: RomPatchFiles.KNOWN_BASES[sourceCrc]
    }

    sealed class Step {
        class Looking(val info: PatchInfo?, val progress: Float) : Step()
        class NotFound(val info: PatchInfo, val message: String? = null) : Step()
        class Ready(val info: PatchInfo, val plan: Plan) : Step()
        class Patching(val info: PatchInfo, val plan: Plan, val progress: Float) : Step()
        class Done(val result: Result) : Step()
        class Failed(val message: String) : Step()
    }

    /**
     * A null step means nothing is showing.
     */
    var step: Step? by mutableStateOf(null)
        internal set

    private val ui = CoroutineScope(Dispatchers.Main)
    private var work: Job? = null
    private var pending: ((Plan, (Float) -> Unit) -> Result)? = null

    /** Identifies the current run; every progress delivery carries one
     *  and is dropped when [close] has bumped it since. Cancelling the
     *  job alone can't express this: progress already scheduled on the
     *  main thread would still arrive. */
    private var run = 0

    fun start(fileName: String, read: () -> Source) {
        // A patch in flight isn't abandoned from the UI: the click is
        // ignored until it delivers.
        if (step is Step.Patching) return
        // Any earlier find is cancelled and its step cleared before the new one begins. A Patching
        // step can't reach here.
        dismiss()
        // The token is captured before the launch, so this run's progress outlives no later
        // start() or close().
        val run = this.run
        step = Step.Looking(null, 0f)
        work = ui.launch {
            try {
                // Parsing reads the whole file: off the main thread.
                val parsed = withContext(Dispatchers.IO) {
                    BpsPatch.parse(RomPatchFiles.readPatch(read()))
                }
                val info = PatchInfo(fileName, parsed.sourceSize, parsed.sourceCrc,
                    parsed.targetSize, parsed.metadata)
                step = Step.Looking(info, 0f)
                // The step check keeps a late report from pulling the step back to Looking once it
                // has become Ready or NotFound under the same token.
                val onProgress = progress(run) { p -> if (step is Step.Looking) step = Step.Looking(info, p) }
                val plan = withContext(Dispatchers.IO) { find(parsed, fileName, onProgress) }
                if (plan == null) {
                    step = Step.NotFound(info)
                } else {
                    // The writer keeps the parsed patch, so apply() never has to read the file
                    // again.
                    pending = { p, prog -> write(parsed, p, prog) }
                    step = Step.Ready(info, plan)
                }
            } catch (e: CancellationException) {
                // Cancellation must travel instead of ending up as a
                // Failed step.
                throw e
            } catch (e: OutOfMemoryError) {
                // An Error is no Exception to the nets below: a patch
                // that doesn't fit in memory is reported as too big.
                step = Step.Failed(messageFor(BpsPatch.Reason.TOO_BIG))
            } catch (e: BpsPatch.Error) {
                step = Step.Failed(messageFor(e.reason))
            } catch (e: Exception) {
                step = Step.Failed(tr("The patch file couldn't be read. Try picking it again."))
            }
        }
    }

    /** A format other than BPS: [open] reads the patch and supplies the
     *  search and the writer. Same thread and same token as [start]. */
    fun startOther(open: () -> Other) {
        if (step is Step.Patching) return // same rule as start(): finds don't overlap
        dismiss()
        val run = this.run
        step = Step.Looking(null, 0f)
        work = ui.launch {
            try {
                val other = withContext(Dispatchers.IO) { open() }
                step = Step.Looking(other.info, 0f)
                val onProgress = progress(run) { p -> if (step is Step.Looking) step = Step.Looking(other.info, p) }
                val plan = withContext(Dispatchers.IO) { other.find(onProgress) }
                if (plan != null) {
                    pending = other.write
                    step = Step.Ready(other.info, plan)
                } else {
                    // The message is built on the IO dispatcher, like the search it follows.
                    val contact = withContext(Dispatchers.IO) { other.notFound() }
                    step = Step.NotFound(other.info, contact)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: OutOfMemoryError) {
                step = Step.Failed(messageFor(BpsPatch.Reason.TOO_BIG))
            } catch (e: Refused) {
                // Refused always carries a message. orEmpty only satisfies the nullable type.
                step = Step.Failed(e.message.orEmpty())
            } catch (e: Exception) {
                step = Step.Failed(tr("The patch file couldn't be read. Try picking it again."))
            }
        }
    }

    /** A refusal that is the opener's own, not a BPS reason: shown as is. */
    class Refused(message: String) : Exception(message)

    /** Patches with the plan of the [Step.Ready] step on a worker thread. */
    fun apply() {
        /**
         * Both the Ready step and its writer are needed. close() clears both, so a stale click
         * does nothing.
         */
        val s = step as? Step.Ready ?: return
        val write = pending ?: return
        val run = this.run
        step = Step.Patching(s.info, s.plan, 0f)
        /**
         * As in start(), a report that lands after Done or Failed is ignored because the step is
         * no longer Patching.
         */
        val onProgress = progress(run) { p ->
            if (step is Step.Patching) step = Step.Patching(s.info, s.plan, p)
        }
        // onAdded runs here, still on the main thread.
        work = ui.launch {
            val r = try {
                withContext(Dispatchers.IO) { write(s.plan, onProgress) }
            } catch (e: CancellationException) {
                // Must travel, see start(): a cancelled patch that ends
                // in Failed would look like a broken patch file.
                throw e
            } catch (e: OutOfMemoryError) {
                step = Step.Failed(messageFor(BpsPatch.Reason.TOO_BIG))
                return@launch
            } catch (e: BpsPatch.Error) {
                step = Step.Failed(messageFor(e.reason))
                return@launch
            } catch (e: Refused) {
                step = Step.Failed(e.message.orEmpty())
                return@launch
            } catch (e: Exception) {
                step = Step.Failed(tr("The patched ROM couldn't be saved. Check there's free space and try again."))
                return@launch
            } finally {
                // On any ending the writer is dropped, unless a newer
                // run owns it by now.
                if (this@RomPatchFlow.run == run) pending = null
            }
            // This is only reached when the write returned, since every catch above returns from
            // the launch. The result shows before onAdded sees it.
            step = Step.Done(r)
            onAdded(r)
        }
    }

    /** Leaves whatever result is showing. Does NOT interrupt a patch in
     *  flight: a patching run is left to deliver its result. */
    fun dismiss() {
        // A Patching step is left in place, so its result still arrives. Every other step is
        // closed.
        if (step !is Step.Patching) close()
    }

    /**
     * Cancels whatever is running and empties the slot: the only way to
     * end an in-flight find or patch. Bumping [run] drops progress that
     * was already on its way to the main thread.
     */
    fun close() {
        // The counter is bumped before anything else is cleared. Every delivery already queued for
        // this run then fails its token check.
        run++
        work?.cancel()
        work = null
        step = null
        pending = null
    }

    /** A per-run progress sink that marshals to the main thread and drops
     *  whatever arrives after the run was closed. */
    private fun progress(run: Int, show: (Float) -> Unit): (Float) -> Unit {
        // Starting below any real percentage lets the first report, even 0%, through. After that,
        // 0.004 and 0.009 both read as 0% and only the first is dispatched.
        var last = -1
        return { p ->
            // Progress arrives on the worker thread: marshal each value
            // to the UI dispatcher, and only the values that change the
            // shown percentage, since every launch schedules a
            // main-thread dispatch. A call that lost the race with
            // close() carries a stale token and is dropped here.
            val pct = (p * 100).toInt()
            if (pct != last) {
                last = pct
                // The token is compared when the dispatch runs on the main thread, not when it is
                // scheduled, so a value queued before close() is still dropped.
                ui.launch { if (this@RomPatchFlow.run == run) show(p) }
            }
        }
    }

    companion object {

        /**
         * A wrong source and a bad result get the same message. Both mean nothing was saved.
         */
        fun messageFor(reason: BpsPatch.Reason): String = when (reason) {
            BpsPatch.Reason.NOT_BPS -> tr("This isn't a patch the app reads. PATCH A ROM takes .bps, .ips, .ups and .xdelta files.")
            BpsPatch.Reason.DAMAGED -> tr("This patch file is damaged or cut short. Download it again and try once more.")
            BpsPatch.Reason.TOO_BIG -> tr("This patch is too big to apply on this device.")
            BpsPatch.Reason.WRONG_SOURCE, BpsPatch.Reason.BAD_RESULT ->
                tr("The patched ROM didn't come out right, so nothing was saved. The patch may be damaged: download it again.")
        }

        fun messageFor(reason: XdeltaPatch.Reason): String = when (reason) {
            XdeltaPatch.Reason.NOT_XDELTA -> messageFor(BpsPatch.Reason.NOT_BPS)
            XdeltaPatch.Reason.DAMAGED -> messageFor(BpsPatch.Reason.DAMAGED)
            XdeltaPatch.Reason.UNSUPPORTED ->
                tr("This xdelta patch is packed in a way the app doesn't read yet.")
            // A wrong xdelta source is reported with the "didn't come out right" message.
            XdeltaPatch.Reason.WRONG_SOURCE -> messageFor(BpsPatch.Reason.BAD_RESULT)
        }

        /**
         * madeFor is always non-null here, so knownBase never falls back to the CRC lookup for an
         * xdelta patch.
         */
        fun xdeltaInfo(fileName: String, patch: XdeltaPatch): PatchInfo = PatchInfo(
            fileName = fileName,
            sourceSize = patch.sourceExtent,
            sourceCrc = 0,
            targetSize = patch.targetSize,
            metadata = "",
            madeFor = patch.sourceName
                ?: tr("A ROM of {0} or more", sizeText(patch.sourceExtent)),
        )

        /** What passed before an identified xdelta base was offered. */
        fun xdeltaCheck(patch: XdeltaPatch): String =
            tr("All {0} blocks match", patch.windows.size)

        /** The giving-up sentence for an xdelta patch, naming the closest
         *  ROM and its mismatching block count when there was one. */
        fun xdeltaNotFound(patch: XdeltaPatch, closestLabel: String?, closestBad: Int): String {
            val identity = patch.sourceName
                ?.let { " " + tr("The patch was made from: {0}", it) }.orEmpty()
            // An unchecked patch takes this branch even when a closest ROM was found, since its
            // blocks can't be judged.
            return when {
                // Without checksums the patch can't tell its base, and
                // the plate can't point at a ROM either.
                !patch.checked -> tr("This patch was made without checksums, so the app can't tell which ROM it's for and won't guess. Ask the hack's maker for a patch with checksums.")
                closestLabel != null -> tr("The closest ROM in your library is {0}, but {1} of the patch's {2} blocks don't come out right with it: it's a different dump of the game. Add the exact ROM the patch was made from to your library or a ROMs folder, then try again.", closestLabel, closestBad, patch.windows.size) + identity
                else -> tr("No ROM in your library fits this patch. Add its base ROM to your library or a ROMs folder (not inside a zip), then try again.") + identity
            }
        }

        /** The CRC as eight upper-case hex digits. */
        fun crcText(crc: Long): String =
            crc.toString(16).uppercase().padStart(8, '0')

        fun sizeText(bytes: Long): String = when {
            // Below one MiB the size is rounded up to whole KB, so 1,500 bytes shows as "2 KB" and
            // 1,048,575 bytes as "1024 KB". Zero bytes shows as "0 KB".
            bytes < 1024 * 1024 -> "${(bytes + 1023) shr 10} KB"
            // An exact multiple of one MiB drops the decimal: 4,194,304 bytes shows as "4 MB".
            bytes % (1024 * 1024) == 0L -> "${bytes / (1024 * 1024)} MB"
            else -> {
                // Above one MiB the size is shown in tenths, rounded: 1,572,864 bytes gives tenths
                // 15, shown as "1.5 MB", and 1,048,577 bytes gives "1.0 MB".
                val tenths = (bytes * 10.0 / (1024 * 1024)).roundToInt()
                "${tenths / 10}.${tenths % 10} MB"
            }
        }
    }
}

/**
 * The "PATCH A ROM" window, overlaid on the option menu: shows the
 * current step of [flow] with its actions, and nothing while the flow
 * has no step.
 */
@Composable
fun PatchWindow(
  flow: RomPatchFlow,
  /** Metrics for titles, body copy and actions. */
  m: GbaTextMetrics,
  /** Smaller metrics for the quieter notes. */
  small: GbaTextMetrics,
  /**
   * "PLAY" on the done screen of a supported result: called with the
   * patched file after the flow is dismissed. Null hides the button.
   */
  onPlay: ((Path) -> Unit)?,
  /**
   * "ASK FOR SUPPORT" on the done screen of an UNLISTED result, called
   * with the patched file. Null skips the button.
   */
  onAskSupport: ((Path) -> Unit)? = null,
  /** Display form of a file or folder, for the "file" and "saved to" rows. */
  pathLabel: (Path) -> String = Path::toString,
) {
  // With no step the window draws nothing at all, so the overlay exists only while the flow has a
  // step to show.
  val step = flow.step ?: return
  OptionOverlay({ flow.dismiss() }, Modifier.widthIn(max = 900.dp)) {
    Column {
      OptionTitleWindow(
        tr("PATCH A ROM"), m,
        onBack = { flow.dismiss() }.takeIf { step !is RomPatchFlow.Step.Patching },
      )
      Spacer(Modifier.height(m.u * 4))
      OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(
          horizontal = m.u * 6,
          vertical = m.u * 2,
        )) {
          // The per-step body scrolls on its own when it doesn't fit the
          // window; the action row below stays put.
          Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
          ) {
            PatchBody(step, m, small, pathLabel)
          }
          Row(
            Modifier.fillMaxWidth().padding(top = m.u * 6,
              bottom = m.u * 2),
            horizontalArrangement = Arrangement.spacedBy(m.u * 4),
            verticalAlignment = Alignment.Top,
          ) {
            when (step) {
              is RomPatchFlow.Step.Ready -> {
                OptionButton(tr("CANCEL"), m, onClick = { flow.dismiss() }, modifier = Modifier.weight(1f))
                OptionButton(tr("APPLY PATCH"), m, onClick = { flow.apply() }, modifier = Modifier.weight(1f), value = true)
              }
              is RomPatchFlow.Step.Patching ->
                OptionButton(tr("APPLY PATCH"), m, onClick = {}, active = false, modifier = Modifier.weight(1f), value = true)
              is RomPatchFlow.Step.Done -> {
                // An UNLISTED result offers ASK FOR SUPPORT; a supported
                // one offers PLAY, which then takes the primary look
                // from CLOSE.
                val supported = step.result.support != RomPatchFlow.Support.UNLISTED
                // Needs both an UNLISTED result and a callback; a supported result never offers
                // this, even when the callback is given.
                if (!supported && onAskSupport != null) {
                  OptionButton(tr("ASK FOR SUPPORT"), m, onClick = { onAskSupport(step.result.file) },
                    modifier = Modifier.weight(1f))
                }
                // Exactly one primary button: CLOSE takes the primary look only when PLAY is not
                // shown, so both conditions must stay in step with the PLAY branch below.
                OptionButton(tr("CLOSE"), m, onClick = { flow.dismiss() },
                  modifier = Modifier.weight(1f), value = !(supported && onPlay != null))
                if (supported && onPlay != null) {
                  // step is a local snapshot, so step.result.file is still readable after
                  // dismiss() has cleared the flow's step. PLAY therefore dismisses first and then
                  // hands the file on.
                  OptionButton(tr("PLAY"), m,
                    onClick = { flow.dismiss(); onPlay(step.result.file) },
                    modifier = Modifier.weight(1f), value = true)
                }
              }
              else ->
                // Looking / NotFound / Failed: one quiet action to step
                // back from.
                OptionButton(tr("CLOSE"), m, onClick = { flow.dismiss() }, modifier = Modifier.weight(1f))
            }
          }
        }
      }
    }
  }
}

/** The window's per-step content, below the title, above its actions. */
@Composable
private fun PatchBody(
  step: RomPatchFlow.Step,
  m: GbaTextMetrics,
  small: GbaTextMetrics,
  pathLabel: (Path) -> String,
) {
  when (step) {
    is RomPatchFlow.Step.Looking -> {
      // The patch rows show as soon as the patch has been read.
      step.info?.let { InfoRows(tr("PATCH"), patchRows(it), compact = true, m, small) }
      Spacer(Modifier.height(m.u * 6))
      // A null info means the patch itself is still being read, so no percentage is shown.
      // Progress is a 0..1 fraction truncated by toInt, so 0.427 reads as 42%.
      Message(
        step.info?.let { tr("Looking for its base ROM\u2026 {0}%", (step.progress * 100).toInt()) }
          ?: tr("Reading the patch\u2026"),
        m,
      )
      Spacer(Modifier.height(m.u * 3))
      SetupProgressBar(step.progress, m)
    }
    is RomPatchFlow.Step.NotFound -> {
      InfoRows(tr("PATCH"), patchRows(step.info), compact = true, m, small)
      Spacer(Modifier.height(m.u * 6))
      Message(tr("BASE ROM NOT FOUND"), m, isValue = true)
      Spacer(Modifier.height(m.u * 2))
      Message(
        // The flow's own message first; otherwise the known base game
        // by name, and failing that its size and checksum.
        step.message
          ?: step.info.knownBase?.let {
            // The flow's message wins over the named base, and the named base wins over the
            // size-and-checksum wording.
            tr("This patch is for {0} (CRC32 {1}), and no ROM in your library has that checksum. Add that ROM to your library or a ROMs folder, then try again.",
              it, RomPatchFlow.crcText(step.info.sourceCrc))
          }
          ?: tr("This patch is for a {0} ROM with CRC32 {1}, and no ROM in your library has that checksum. Add that ROM to your library or a ROMs folder, then try again.",
            RomPatchFlow.sizeText(step.info.sourceSize), RomPatchFlow.crcText(step.info.sourceCrc)),
        small,
      )
    }
    is RomPatchFlow.Step.Ready -> {
      // What you patch and what you get, side by side when the window
      // is roomy and stacked when it is narrow.
      val patchColumn: @Composable (Modifier) -> Unit = { colModifier ->
        Column(colModifier) {
          // The base block below names the game, so the patch block
          // drops its MADE FOR row.
          InfoRows(tr("PATCH"),
            patchRows(step.info).filter { it.first != tr("MADE FOR") },
            compact = true, m, small)
          // The MADE FOR filter above matches by the translated label, so the label must read the
          // same here as in patchRows.
          InfoRows(tr("BASE ROM"), baseRows(pathLabel, step.plan, step.info), compact = false, m, small)
        }
      }
      val outColumn: @Composable (Modifier) -> Unit = { colModifier ->
        Column(colModifier) {
          InfoRows(tr("PATCHED ROM"), outRows(pathLabel, step.plan, step.info), compact = true, m, small)
          Spacer(Modifier.height(m.u * 6))
          Message(tr("Your base ROM stays as it is: the patched game is saved as a new file."), small)
        }
      }
      // Stacks below 460 dp of available width.
      BoxWithConstraints {
        // Below 460 dp the two blocks stack at full width; otherwise they share the row equally
        // with a wider gap.
        if (maxWidth < 460.dp) {
          Column(verticalArrangement = Arrangement.spacedBy(m.u * 6)) {
            patchColumn(Modifier.fillMaxWidth())
            outColumn(Modifier.fillMaxWidth())
          }
        } else {
          Row(
            horizontalArrangement = Arrangement.spacedBy(m.u * 12),
            verticalAlignment = Alignment.Top,
          ) {
            patchColumn(Modifier.weight(1f))
            outColumn(Modifier.weight(1f))
          }
        }
      }
    }
    is RomPatchFlow.Step.Patching -> {
      InfoRows(tr("PATCHED ROM"), outRows(pathLabel, step.plan, step.info), compact = true, m, small)
      Spacer(Modifier.height(m.u * 6))
      Message(tr("Patching\u2026 {0}%", (step.progress * 100).toInt()), m)
      Spacer(Modifier.height(m.u * 3))
      SetupProgressBar(step.progress, m)
    }
    is RomPatchFlow.Step.Done -> {
      // existed means the output file was already there and was kept, not written again.
      Message(tr(if (step.result.existed) "ALREADY PATCHED" else "PATCHED!"), m, isValue = true)
      Spacer(Modifier.height(m.u * 2))
      val existed = step.result.existed
      // A file with no parent folder gives an empty "where" rather than failing.
      val where = step.result.file.parent?.let(pathLabel).orEmpty()
      Message(
        if (existed) tr("This patched ROM was already in {0}, so it was kept as it is.", where)
        else tr("{0} is saved in {1}.", step.result.file.name, where),
        small,
      )
      Spacer(Modifier.height(m.u * 2))
      Message(
        when (step.result.support) {
          RomPatchFlow.Support.LISTED -> tr("{0} is in your library.", step.result.label)
          RomPatchFlow.Support.PARTIAL -> tr("{0} is in your library. The second screen shows part of it.", step.result.label)
          RomPatchFlow.Support.TRYABLE -> tr("{0} is in your library. The second screen doesn't know this game yet, but it can try to read it as the game it's built on.", step.result.label)
          RomPatchFlow.Support.UNLISTED -> tr("The second screen doesn't support {0}, so it isn't in your library.", step.result.label)
        },
        small,
      )
    }
    is RomPatchFlow.Step.Failed -> {
      Message(tr("PATCH FAILED"), m, isValue = true)
      Spacer(Modifier.height(m.u * 2))
      Message(step.message, small)
    }
  }
}

/** The patch file's rows: its name, the base it is made for, and its notes. */
private fun patchRows(info: RomPatchFlow.PatchInfo): List<Pair<String, String>> {
  // An empty notes string drops the NOTES row entirely, and long notes are cut to their first 200
  // characters.
  val metadata = info.metadata.takeIf { it.isNotEmpty() }
  return listOfNotNull(
    tr("FILE") to info.fileName,
    tr("MADE FOR") to (info.knownBase
      ?: tr("A ROM with CRC32 {0}", RomPatchFlow.crcText(info.sourceCrc))),
    metadata?.let { tr("NOTES") to it.take(200) },
  )
}

/**
 * The base's own CHECK text replaces the CRC32 row when the plan has one. Otherwise the row
 * repeats the patch's source checksum as a match, and its "CRC32" label is not passed through tr.
 */
private fun baseRows(
  pathLabel: (Path) -> String,
  plan: RomPatchFlow.Plan,
  info: RomPatchFlow.PatchInfo,
): List<Pair<String, String>> =
  listOf(
    tr("GAME") to plan.baseLabel,
    tr("FILE") to pathLabel(plan.base),
    plan.check?.let { tr("CHECK") to it }
      ?: ("CRC32" to tr("{0} (matches)", RomPatchFlow.crcText(info.sourceCrc))),
  )

/**
 * SIZE is the size the patch declares for its output, taken from info rather than from a written
 * file.
 */
private fun outRows(
  pathLabel: (Path) -> String,
  plan: RomPatchFlow.Plan,
  info: RomPatchFlow.PatchInfo,
): List<Pair<String, String>> =
  listOf(
    tr("NAME") to plan.name,
    tr("SAVED TO") to pathLabel(plan.dir),
    tr("SIZE") to RomPatchFlow.sizeText(info.targetSize),
  )

/** A body line in value or label colours, with no line limit. */
@Composable
private fun Message(text: String, m: GbaTextMetrics, isValue: Boolean = false) {
  // No line limit, so long messages wrap in full. isValue picks the headline colours, otherwise
  // the label colours are used.
  if (isValue) {
    GbaText(text, OptionColors.value, OptionColors.valueShadow, m, maxLines = Int.MAX_VALUE)
  } else {
    GbaText(text, OptionColors.label, OptionColors.labelShadow, m, maxLines = Int.MAX_VALUE)
  }
}

/**
 * "TEXTURE PACK" window: the game's pack slot, with its details when it
 * holds a pack, progress while one unpacks, and the add/replace and
 * remove actions. It can't be closed while unpacking.
 */
@Composable
fun TexturePackWindow(
  view: TexturePackView,
  m: GbaTextMetrics,
  small: GbaTextMetrics,
  onAdd: () -> Unit,
  onRemove: () -> Unit,
  onClose: () -> Unit,
) {
  // A non-null working is the unpack progress as a 0..1 fraction; its presence alone marks the
  // slot as busy.
  val unpacking = view.working != null
  // While unpacking, a tap outside is ignored and the title close is hidden, so the window stays
  // up until the unpack ends.
  OptionOverlay({ if (!unpacking) onClose() }, Modifier.widthIn(max = 620.dp)) {
    Column {
      OptionTitleWindow(
        tr("TEXTURE PACK"), m,
        onBack = onClose.takeIf { !unpacking },
      )
      Spacer(Modifier.height(m.u * 4))
      OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(
          horizontal = m.u * 6,
          vertical = m.u * 2,
        )) {
          Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
          ) {
            InfoRows(tr("GAME"), listOf(tr("NAME") to view.game), compact = true, m, small)
            // The pack rows only show for a slot that holds a pack.
            view.textures?.let { textures ->
              val author = view.author.takeIf { it.isNotEmpty() }
              val version = view.version.takeIf { it.isNotEmpty() }
              InfoRows(tr("TEXTURE PACK"),
                listOfNotNull(
                  tr("TEXTURES") to "$textures",
                  tr("SIZE") to RomPatchFlow.sizeText(view.bytes),
                  author?.let { tr("AUTHOR") to it },
                  version?.let { tr("VERSION") to it },
                ), compact = false, m, small)
            }
            Spacer(Modifier.height(m.u * 6))
            when {
              unpacking -> {
                // The !! relies on unpacking, which was derived from working being non-null.
                Message(tr("Unpacking\u2026 {0}%", (view.working!! * 100).toInt()), m)
                Spacer(Modifier.height(m.u * 3))
                SetupProgressBar(view.working!!, m)
              }
              // An error outranks the installed-pack note.
              view.error != null -> Message(view.error, small)
              view.textures != null ->
                Message(tr("The game uses these pictures from its next start."), small)
              else -> Message(
                tr("A texture pack swaps a 3DS game's pictures for new ones. Pick a pack's .zip (the kind made for Citra or Azahar) and it's used from the game's next start."),
                small,
              )
            }
          }
          Row(
            Modifier.fillMaxWidth().padding(top = m.u * 6,
              bottom = m.u * 2),
            horizontalArrangement = Arrangement.spacedBy(m.u * 4),
            verticalAlignment = Alignment.Top,
          ) {
            // REMOVE only for a slot that holds a pack; the primary
            // action then reads REPLACE.
            if (view.textures != null) {
              // REMOVE and REPLACE stay visible but disabled during an unpack, so the row keeps
              // its layout.
              OptionButton(tr("REMOVE"), m, onRemove, active = !unpacking, modifier = Modifier.weight(1f))
            }
            OptionButton(
              tr(if (view.textures != null) "REPLACE" else "ADD A PACK"),
              m, onAdd, active = !unpacking, modifier = Modifier.weight(1f), value = true,
            )
          }
        }
      }
    }
  }
}
