package emu.x360mobile.controller

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import emu.x360mobile.controller.shared.TouchLayout
import emu.x360mobile.controller.shared.TouchLayoutEditorListener

internal class CanvasEditListener(
    private val selectedIds: MutableState<Set<String>>,
    private val selected: MutableState<String?>,
    private val activity: MainActivity,
    private val layout: MutableState<TouchLayout>,
    private val undo: MutableState<List<TouchLayout>>,
    private val redo: MutableState<List<TouchLayout>>,
    private val revision: MutableIntState,
) : TouchLayoutEditorListener {
    override fun onEditStarted(layout: TouchLayout, controlIds: Set<String>, primaryControlId: String?) = Unit

    override fun onEditFinished(updatedLayout: TouchLayout, controlIds: Set<String>, primaryControlId: String?) {
        // Editor state is written only on the UI thread.
        activity.runOnUiThread {
            // Only a real change pushes an undo entry and clears redo, so a no-op drag keeps the
            // history.
            if (updatedLayout != layout.value) {
                undo.value = undo.value + layout.value
                redo.value = emptyList()
            }
            layout.value = updatedLayout
            selectedIds.value = controlIds
            selected.value = primaryControlId
            // The revision is bumped even when the layout is unchanged, so observers still see the
            // new selection.
            revision.value += 1
        }
    }

    override fun onEditCancelled() = Unit

    override fun onControlSelectionChanged(controlIds: Set<String>, primaryControlId: String?) {
        selectedIds.value = controlIds
        selected.value = primaryControlId
    }
}
