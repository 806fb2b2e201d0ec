package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Per-file composable callback that forwards the file, its action and the captured arguments to [LibraryActivity].
 */
class LibraryActivityPickerContentAlt(
    private val metrics: GbaTextMetrics,
    private val labelMetrics: GbaTextMetrics,
    private val activity: LibraryActivity,
    private val picker: (File) -> Unit,
    private val secondPicker: (File) -> Unit,
) : (File, () -> Unit, Composer, Int) -> Unit {
    /**
     * Unlike LibraryActivityPickerContent, the two metrics come before the activity, and
     * pickerContentAlt takes them in that order.
     */
    override fun invoke(file: File, action: () -> Unit, composer: Composer, changed: Int) {
        LibraryActivity.pickerContentAlt(metrics, labelMetrics, activity, picker, secondPicker, file, action, composer, changed)
    }
}
