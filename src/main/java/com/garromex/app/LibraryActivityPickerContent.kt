package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Per-file composable callback that forwards the file, its action and the captured arguments to [LibraryActivity].
 */
class LibraryActivityPickerContent(
    private val activity: LibraryActivity,
    private val metrics: GbaTextMetrics,
    private val labelMetrics: GbaTextMetrics,
    private val picker: (File) -> Unit,
    private val secondPicker: (File) -> Unit,
) : (File, () -> Unit, Composer, Int) -> Unit {
    /**
     * The file and action supplied on each call come after the five captured values, and composer
     * and changed follow them.
     */
    override fun invoke(file: File, action: () -> Unit, composer: Composer, changed: Int) {
        LibraryActivity.pickerContent(activity, metrics, labelMetrics, picker, secondPicker, file, action, composer, changed)
    }
}
