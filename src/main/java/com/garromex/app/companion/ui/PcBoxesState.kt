package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3Event
import com.garromex.app.companion.data.save.Gen3SaveData
import com.garromex.app.companion.data.save.Gen3SaveEditor
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.MonSaveEditor
import com.garromex.app.companion.data.save.PocketKind
import com.garromex.app.companion.data.save.SaveEditRefused
import com.garromex.app.companion.data.save.TrainerBagEditor

/**
 * Состояние экрана редактора сейвов: страница, режим переноса, выбор,
 * открытая карточка, подтверждения и открытый листок правки.
 */
class PcBoxesState(editor: MonSaveEditor) {
  var editor: MonSaveEditor = editor
    private set

    /**
     * A stored current box outside 0 until boxCount is clamped. For example, 20 with 14 boxes
     * becomes 13.
     */
    var box by mutableIntStateOf(editor.data.currentBox.coerceIn(0, editor.data.boxCount - 1))
  var selected: MonRef? by mutableStateOf(null)
  var moving: MonRef? by mutableStateOf(null)
  var detail: MonRef? by mutableStateOf(null)
  var detailTab: DetailTab by mutableStateOf(DetailTab.INFO)
  var notice: String? by mutableStateOf(null)
  var confirmSave by mutableStateOf(false)
  var confirmDiscard by mutableStateOf(false)

  /** Лист главного окна. Окно всегда стартует на POKEMON. */
  var page by mutableStateOf(Page.POKEMON)
  var pocket by mutableStateOf(PocketKind.ITEMS)

  /** Открытый листок правки; null — листка нет. */
  var editing: Editing? by mutableStateOf(null)
  var missing: MissingView? by mutableStateOf(null)
  var missingFilter by mutableStateOf(MissingFilter.ALL)

  /**
   * The editor mutates in place and is not Compose state, so every successful change must bump
   * this counter to make readers recompose.
   */
  var revision by mutableIntStateOf(0)
    private set

  fun focus(at: MonRef) {
    selected = at
    if (at is MonRef.Pc) box = at.at.box
  }

  /**
   * Один обработчик «назад»: закрывает верхний открытый слой, а при
   * несохранённых правках сперва спрашивает подтверждение.
   */
  fun back(onLeave: () -> Unit) {
    // Order matters: the topmost open layer closes first, and unsaved changes are checked only
    // once every layer is closed.
    when {
      editing != null -> editing = null
      missing != null -> missing = null
      confirmSave -> confirmSave = false
      confirmDiscard -> confirmDiscard = false
      detail != null -> detail = null
      moving != null -> moving = null
      changed -> confirmDiscard = true
      else -> onLeave()
    }
  }

  /** Одна правка из листка: отказ ядра ([SaveEditRefused]) → строка в
   *  notice, черновик цел; открытый листок за собой закрывается сам. */
  fun edit(done: String? = null, change: (MonSaveEditor) -> Unit) {
    var message = done
    try {
      change(editor)
      // This runs only if the change did not throw, so refused or invalid edits never trigger
      // recomposition.
      revision++
    } catch (e: SaveEditRefused) {
      message = e.message
    } catch (error: IllegalArgumentException) {
      // Недопустимое значение: правка не применена, сообщения нет.
      message = null
    }
    // The notice is always overwritten, so a refusal replaces any earlier message and a bad value
    // clears it. The sheet closes either way.
    notice = message
    editing = null
  }

  /**
   * Чтение модели идёт через editor — а это не state, редактор мутирует на
   * месте, тем же экземпляром. revision прочитан в геттере, поэтому
   * мутация продвигает его и читающая композиция честно перерисовывается.
   */
  val data: MonSave
    get() { revision; return editor.data }

  /** То же для данных Гена 3. */
  val data3: Gen3SaveData
    get() { revision; return gen3!!.data }

  /**
   * This is null for non-Gen 3 editors. data3 asserts non-null, so read it only when this is set.
   */
  val gen3: Gen3SaveEditor?
    get() = editor as? Gen3SaveEditor

  /**
   * The cast throws if the editor does not implement TrainerBagEditor.
   */
  val bag: TrainerBagEditor
    get() { revision; return editor as TrainerBagEditor }

  /** То же, что [edit], но для редактора Гена 3. */
  fun edit3(done: String? = null, change: (Gen3SaveEditor) -> Unit) =
      edit(done) { change(it as Gen3SaveEditor) }

  val changed: Boolean
    get() { revision; return editor.changed }

  fun tap(at: MonRef) {
    // Any tap dismisses the previous notice.
    notice = null
    val carry = moving
    if (carry != null) {
      moving = null
      if (at == carry) return            // повторный тап снимает перевод
      // Перенос удался — выбор идёт за монстром; в партии индекс
      // прижимается к её концу.
      val before = revision
      edit { it.move(carry, at) }
      // An unchanged revision means the move was refused or rejected, so selection follows the
      // monster only on success. For example, a party of 3 with a target index of 5 selects index
      // 2.
      if (revision != before) selected =
          if (at is MonRef.Party) MonRef.Party(at.index.coerceAtMost(data.partyCount - 1)) else at
    } else {
      // Тапалась пустота — выбора нет.
      selected = if (editor.monAt(at) != null) at else null
    }
  }

  /** «Не сохранять»: редактор заменяется свежим, все правки выбрасываются. */
  fun undoAll() {
    // The editor field is not state, so the revision bump below is what makes the screen show the
    // fresh data.
    editor = editor.fresh()
    moving = null
    editing = null
    detail = null
    notice = null
    revision++
  }

    enum class Page { POKEMON, BAG, TRAINER }

    enum class DetailTab { INFO, STATS, MOVES }

    enum class DexAction { REGISTER_OWNED, ALL_SEEN, ALL_CAUGHT }

    sealed class Editing {
        data class Level(val at: MonRef) : Editing()
        data class Move(val at: MonRef, val slot: Int) : Editing()
        data class Nickname(val at: MonRef) : Editing()
        data class Stat(val at: MonRef, val stat: Int, val ev: Boolean) : Editing()
        data class HeldItem(val at: MonRef) : Editing()
        data class Friendship(val at: MonRef) : Editing()
        data class Ability(val at: MonRef) : Editing()
        data class Nature(val at: MonRef) : Editing()
        data class AddItem(val pocket: PocketKind) : Editing()
        data class SortBox(val box: Int) : Editing()
        data class RenameBox(val box: Int) : Editing()
        data class Release(val at: BoxSlot) : Editing()
        object Money : Editing()
        object Coins : Editing()
        object Search : Editing()
        data class Dex(val kind: DexAction) : Editing()
        data class Event(val event: Gen3Event) : Editing()
        /** Новый стек предмета [item] в кармане [pocket]. */
        data class NewStack(val pocket: PocketKind, val item: Int) : Editing()
        /** Правка существующего стека по его индексу в кармане. */
        data class Stack(val pocket: PocketKind, val index: Int) : Editing()
    }
}
