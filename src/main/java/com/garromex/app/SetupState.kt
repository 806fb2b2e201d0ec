package com.garromex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.SetupFlow
import java.io.File

/**
 * What the first-run wizard ([SetupScreen]) shows: the step [flow] is on and each step's values.
 * [entered] runs when the flow moves to another step (the library's enterStep).
 */
class SetupState internal constructor(
    steps: List<Step>,
    fromSettings: Boolean = false,
    entered: (SetupState, Step) -> Unit = { _, _ -> },
    exited: (SetupFlow.Exit) -> Unit = {},
) {
    enum class Step { RESTORE, ROMS, SAVES, BUTTONS, MEDIA, COVERS, LOOK }

    /** A folder that already holds saves, offered on the SAVES step. */
    data class SaveSuggestion(val dir: File, val saves: Int) {
        companion object {
            /**
             * The folders where another emulator may keep the saves of [roms]: each ROM folder, the
             * folders in it and beside it, with the number of [roms] whose save ("<ROM name>.sav" or
             * ".srm") each holds; most saves first, [own] (the app's folder) and empty ones left out.
             */
            fun find(romsFolders: List<String>, roms: List<File>, own: File): List<SaveSuggestion> =
                romsFolders.map(::File).flatMap { f -> listOf(f) + f.subfolders() + f.parentFile?.subfolders().orEmpty() }
                    .distinct().filter { it != own }
                    .map { dir -> SaveSuggestion(dir, roms.count { SavesLocation.saveFor(dir, it).isFile }) }
                    .filter { it.saves > 0 }.sortedByDescending { it.saves }

            private fun File.subfolders(): List<File> = listFiles()?.filter { it.isDirectory }.orEmpty()
        }
    }

    internal val flow = SetupFlow(steps, fromSettings, { entered(this, it) }, exited)
    val step: Step get() = flow.step

    // RESTORE
    var restoreBusy by mutableStateOf(false)
    var restoreMessage by mutableStateOf<String?>(null)

    // ROMS
    var romsFolders by mutableStateOf(emptyList<String>())
    var found by mutableStateOf<List<String>?>(null)
    var scanning by mutableStateOf(false)
    var checked by mutableIntStateOf(0)
    var toCheck by mutableIntStateOf(0)
    var hasAccess by mutableStateOf(true)

    // SAVES
    var savesDir by mutableStateOf<String?>(null)
    var suggestions by mutableStateOf(emptyList<SaveSuggestion>())

    // BUTTONS
    var buttons by mutableStateOf(emptyMap<GbaControls.Btn, List<String>>())
    val capture = KeyCapture()

    // MEDIA
    var ssLogin by mutableStateOf(ScreenScraperLogin())
    val covers = CoverSync()

    // COVERS
    var raKey by mutableStateOf("")
    var apiKey by mutableStateOf("")
    var keySaved by mutableStateOf(false)
}
