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
