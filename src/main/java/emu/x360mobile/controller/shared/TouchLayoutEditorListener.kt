/*
 * Callbacks for a layout editing session that report its start, changes to the selection, and
 * either the final layout or a cancellation.
 */
package emu.x360mobile.controller.shared

interface TouchLayoutEditorListener {
    fun onEditStarted(layout: TouchLayout, controlIds: Set<String>, primaryControlId: String?)
    fun onControlSelectionChanged(controlIds: Set<String>, primaryControlId: String?)
    fun onEditFinished(layout: TouchLayout, controlIds: Set<String>, primaryControlId: String?)
    fun onEditCancelled()
}
