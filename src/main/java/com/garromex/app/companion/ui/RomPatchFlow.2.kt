package com.garromex.app.companion.ui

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
import com.garromex.app.companion.i18n.tr
import okio.Path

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
        onClose = { flow.dismiss() }.takeIf { step !is RomPatchFlow.Step.Patching },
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
                OptionButton(tr("APPLY PATCH"), m, onClick = { flow.apply() }, modifier = Modifier.weight(1f), isPrimary = true)
              }
              is RomPatchFlow.Step.Patching ->
                OptionButton(tr("APPLY PATCH"), m, onClick = {}, enabled = false, modifier = Modifier.weight(1f), isPrimary = true)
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
                  modifier = Modifier.weight(1f), isPrimary = !(supported && onPlay != null))
                if (supported && onPlay != null) {
                  // step is a local snapshot, so step.result.file is still readable after
                  // dismiss() has cleared the flow's step. PLAY therefore dismisses first and then
                  // hands the file on.
                  OptionButton(tr("PLAY"), m,
                    onClick = { flow.dismiss(); onPlay(step.result.file) },
                    modifier = Modifier.weight(1f), isPrimary = true)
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
      step.info?.let { InfoRows(tr("PATCH"), patchRows(it), largeFirst = true, m, small) }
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
      InfoRows(tr("PATCH"), patchRows(step.info), largeFirst = true, m, small)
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
            largeFirst = true, m, small)
          // The MADE FOR filter above matches by the translated label, so the label must read the
          // same here as in patchRows.
          InfoRows(tr("BASE ROM"), baseRows(pathLabel, step.plan, step.info), largeFirst = false, m, small)
        }
      }
      val outColumn: @Composable (Modifier) -> Unit = { colModifier ->
        Column(colModifier) {
          InfoRows(tr("PATCHED ROM"), outRows(pathLabel, step.plan, step.info), largeFirst = true, m, small)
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
      InfoRows(tr("PATCHED ROM"), outRows(pathLabel, step.plan, step.info), largeFirst = true, m, small)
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
        onClose = onClose.takeIf { !unpacking },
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
            InfoRows(tr("GAME"), listOf(tr("NAME") to view.game), largeFirst = true, m, small)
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
                ), largeFirst = false, m, small)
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
              OptionButton(tr("REMOVE"), m, onRemove, enabled = !unpacking, modifier = Modifier.weight(1f))
            }
            OptionButton(
              tr(if (view.textures != null) "REPLACE" else "ADD A PACK"),
              m, onAdd, enabled = !unpacking, modifier = Modifier.weight(1f), isPrimary = true,
            )
          }
        }
      }
    }
  }
}
