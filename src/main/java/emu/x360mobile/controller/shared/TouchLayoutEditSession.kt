/*
 * Holds a touch-control layout being edited, along with a multi-control selection and a bounded
 * undo/redo history. An edit runs as beginChange, then one or more update calls, then finishChange
 * or cancelActiveChange. pendingChange keeps the state from before the edit, so a drag can update
 * many times and still record one undo step. The selection methods only replace state and never
 * touch history, and id-based selections are widened to whole atomic groups through
 * TouchEditorSelection. Move and scale work around the average center of the chosen controls, with
 * results clamped to fixed ranges.
 */
package emu.x360mobile.controller.shared

class TouchLayoutEditSession(
    initialLayout: TouchLayout,
    initialSelectedControlId: String? = initialLayout.controls.firstOrNull()?.id
) {

    /**
     * The starting selection is the atomic group of the initial control, or empty when no id is
     * given.
     */
    private val initialSelection = initialSelectedControlId
        ?.let { TouchEditorSelection.atomicGroup(initialLayout, it) }
        .orEmpty()

    /**
     * The primary id is kept only if it lies in that group, otherwise it is null.
     */
    private val initialState = TouchLayoutEditState(
        layout = initialLayout,
        selectedControlIds = initialSelection,
        primaryControlId = initialSelectedControlId
            ?.takeIf(initialSelection::contains)
    )

    /**
     * History starts with the initial state as its bottom entry, so undo needs more than one
     * entry, and the current committed state is normally the top entry.
     */
    private val undoHistory = mutableListOf(initialState)
    private val redoHistory = mutableListOf<TouchLayoutEditState>()
    /**
     * This is the snapshot taken by the first beginChange of an edit. While it is set, undo and
     * redo are disabled.
     */
    private var pendingChange: TouchLayoutEditState? = null

    var state: TouchLayoutEditState = initialState
        private set

    val layout: TouchLayout
        get() = state.layout

    val selectedControlId: String?
        get() = state.selectedControlId

    val selectedControlIds: Set<String>
        get() = state.selectedControlIds
    /**
     * Only layouts are compared, so a selection-only change, or undoing back to the start, reports
     * no unsaved changes.
     */
    val hasUnsavedChanges: Boolean
        get() = state.layout != initialState.layout

    val canUndo: Boolean
        get() = pendingChange == null && undoHistory.size > 1

    val canRedo: Boolean
        get() = pendingChange == null && redoHistory.isNotEmpty()

    /**
     * Selects the atomic group of the given control. With [additive], the group is
     * removed from the selection when it is already fully selected, otherwise added.
     */
    fun selectControl(controlId: String?, additive: Boolean = false) {
        // An id that is not in the layout is handled the same as null.
        val selected = controlId?.takeIf { id -> state.layout.controls.any { it.id == id } }
        if (selected == null) {
            // A plain click on nothing clears the selection, while an additive one leaves it
            // unchanged.
            if (!additive) {
                state = state.copy(selectedControlIds = emptySet(), primaryControlId = null)
            }
            return
        }
        var group = TouchEditorSelection.atomicGroup(state.layout, selected)
        if (additive) {
            // This toggles the group. With selection {a,b}, clicking a control whose group is
            // {b,c} gives {a,b,c}, and clicking it again removes {b,c}, leaving {a}.
            group = if (group.all(state.selectedControlIds::contains)) {
                state.selectedControlIds - group
            } else {
                state.selectedControlIds + group
            }
        }
        // The clicked control becomes primary. If it was just removed, the old primary is kept if
        // it is still selected, otherwise the primary is null.
        val primary = selected.takeIf { group.contains(it) }
            ?: state.primaryControlId?.takeIf { group.contains(it) }
        state = state.copy(selectedControlIds = group, primaryControlId = primary)
    }

    fun selectAll(): Boolean {
        val all = state.layout.controls.mapTo(linkedSetOf()) { it.id }
        // Returns false and changes nothing when every control is already selected.
        if (all == state.selectedControlIds) return false
        state = state.copy(
            selectedControlIds = all,
            primaryControlId = state.selectedControlId ?: state.layout.controls.firstOrNull()?.id
        )
        return true
    }

    fun setSelection(controlIds: Collection<String>, primaryControlId: String? = null) {
        // Unknown ids are dropped before group expansion, and the linked set keeps the order the
        // ids came in.
        val normalized = controlIds
            .filterTo(linkedSetOf()) { id -> state.layout.controls.any { it.id == id } }
            .let { TouchEditorSelection.expandAtomicGroups(state.layout, it) }
        // The primary falls back from the requested id, to the current primary, to the first
        // selected control in layout order.
        val primary = primaryControlId?.takeIf(normalized::contains)
            ?: state.primaryControlId?.takeIf(normalized::contains)
            ?: state.layout.controls.firstOrNull { normalized.contains(it.id) }?.id
        state = state.copy(selectedControlIds = normalized, primaryControlId = primary)
    }

    fun selectRelative(offset: Int): Boolean {
        val controls = state.layout.controls
        if (controls.isEmpty()) return false
        // With nothing selected, counting starts at index 0, so an offset of 1 selects the second
        // control.
        val currentIndex = controls.indexOfFirst { it.id == state.selectedControlId }
            .takeIf { it >= 0 } ?: 0
        // floorMod wraps in both directions, so with 5 controls, index 0 and offset -1 give index
        // 4.
        val nextIndex = Math.floorMod(currentIndex + offset, controls.size)
        selectControl(controls[nextIndex].id)
        return true
    }

    fun adjustSelected(deltaCenterX: Float = 0f, deltaCenterY: Float = 0f, deltaSize: Float = 0f): Boolean {
        val selection = state.selectedControlIds
        if (selection.isEmpty()) return false
        // For example, a deltaSize of 0.1 gives 1.5, and -0.2 gives 0, which is raised to 0.2.
        val scale = if (deltaSize == 0f) 1f else selectionScaleFactor(deltaSize)
        val updated = transformSelection(state.layout, selection, deltaCenterX, deltaCenterY, scale)
        // Edits that end up changing nothing, for example when clamping blocks movement, add no
        // history.
        if (updated == state.layout) return false
        // If an edit is already pending, its older base is kept, and this call commits it together
        // with this adjustment.
        beginChange()
        update(updated, selection, state.selectedControlId)
        finishChange()
        return true
    }

    fun moveSelectionTo(
        controlIds: Set<String>,
        centerX: Float? = null,
        centerY: Float? = null,
        commit: Boolean = true
    ): Boolean {
        // Offsets are measured from the mean center. With centers 0.2 and 0.4 and a target of 0.5,
        // the delta is 0.2, giving 0.4 and 0.6 before clamping. A null target leaves that axis
        // unchanged.
        val controls = state.layout.controls.filter { it.id in controlIds }
        if (controls.isEmpty()) return false
        val anchorX = controls.map(TouchControl::centerX).average().toFloat()
        val anchorY = controls.map(TouchControl::centerY).average().toFloat()
        // With commit false, the edit stays pending for live dragging, and the caller must later
        // call finishChange or cancelActiveChange.
        return applySelectionTransform(
            controlIds,
            deltaCenterX = centerX?.minus(anchorX) ?: 0f,
            deltaCenterY = centerY?.minus(anchorY) ?: 0f,
            scaleFactor = 1f,
            commit = commit
        )
    }

    fun scaleSelectionBy(controlIds: Set<String>, factor: Float, commit: Boolean = true): Boolean =
        applySelectionTransform(controlIds, 0f, 0f, factor, commit)

    fun setSelectionOpacity(controlIds: Set<String>, opacity: Float, commit: Boolean = true): Boolean {
        if (controlIds.isEmpty()) return false
        // Opacity is kept within 0.05 to 1, so a request of 0 becomes 0.05.
        val clamped = opacity.coerceIn(0.05f, 1f)
        val updated = state.layout.copy(
            controls = state.layout.controls.map { control ->
                if (control.id in controlIds) control.copy(visualOpacity = clamped) else control
            }
        )
        return applyLayout(updated, commit)
    }

    fun operationControlIds(scope: TouchEditorScope): Set<String> =
        when (scope) {
            TouchEditorScope.Selection -> state.selectedControlIds
            TouchEditorScope.AllControls -> state.layout.controls.mapTo(linkedSetOf()) { it.id }
        }

    /**
     * Keeps the selected ids that still exist. If none survive, only the replacement's first
     * control is selected, and update then widens it to its group.
     */
    fun replaceLayout(replacement: TouchLayout): Boolean {
        val selection = state.selectedControlIds
            .filterTo(linkedSetOf()) { id -> replacement.controls.any { it.id == id } }
            .ifEmpty { replacement.controls.firstOrNull()?.id?.let(::setOf) ?: emptySet() }
        val primary = state.selectedControlId?.takeIf(selection::contains)
        if (primary != null) {
            beginChange()
            update(replacement, selection, primary)
            return finishChange()
        }
        val fallbackPrimary = replacement.controls.firstOrNull { it.id in selection }?.id
        beginChange()
        update(replacement, selection, fallbackPrimary)
        return finishChange()
    }

    /**
     * Only the first call records a base, so repeated calls within one drag keep the original
     * starting state.
     */
    fun beginChange() {
        if (pendingChange == null) {
            pendingChange = state
        }
    }

    /**
     * The selection becomes the atomic group of the given id, or empty when the id is null.
     */
    fun update(layout: TouchLayout, selectedControlId: String? = state.selectedControlId) {
        val selection = selectedControlId?.let { TouchEditorSelection.atomicGroup(layout, it) }.orEmpty()
        update(layout, selection, selectedControlId)
    }

    fun update(
        layout: TouchLayout,
        selectedControlIds: Collection<String>,
        primaryControlId: String? = state.selectedControlId
    ) {
        // State is rebuilt from these arguments: unknown ids are dropped and groups are expanded.
        // If the requested primary is not selected, the first selected control in layout order
        // becomes primary.
        val selection = selectedControlIds
            .filterTo(linkedSetOf()) { id -> layout.controls.any { it.id == id } }
            .let { TouchEditorSelection.expandAtomicGroups(layout, it) }
        val primary = primaryControlId?.takeIf(selection::contains)
            ?: layout.controls.firstOrNull { selection.contains(it.id) }?.id
        state = TouchLayoutEditState(
            layout = layout,
            selectedControlIds = selection,
            primaryControlId = primary
        )
    }

    fun finishChange(): Boolean {
        // Without a pending edit there is nothing to commit.
        val base = pendingChange ?: return false
        pendingChange = null
        // An edit that returns to its starting layout adds no history.
        if (base.layout == state.layout) return false
        // The base is pushed only if it is not already on top, which avoids a duplicate after an
        // undo. The new state is then pushed the same way.
        if (undoHistory.lastOrNull()?.layout != base.layout) pushUndo(base)
        if (undoHistory.lastOrNull()?.layout != state.layout) pushUndo(state)
        // A new edit starts a new branch, so the redo entries no longer apply.
        redoHistory.clear()
        return true
    }

    /**
     * Restores the full state from before the edit, including the selection, and leaves history
     * untouched.
     */
    fun cancelActiveChange(): Boolean {
        val base = pendingChange ?: return false
        pendingChange = null
        state = base
        return true
    }

    fun undo(): Boolean {
        if (!canUndo) return false
        // Moves the top entry to redo and shows the entry beneath it, so the bottom entry always
        // stays.
        redoHistory.add(undoHistory.removeAt(undoHistory.lastIndex))
        state = undoHistory.last()
        trimHistory()
        return true
    }

    fun redo(): Boolean {
        if (!canRedo) return false
        val next = redoHistory.removeAt(redoHistory.lastIndex)
        undoHistory.add(next)
        state = next
        trimHistory()
        return true
    }

    private fun pushUndo(entry: TouchLayoutEditState) {
        undoHistory.add(entry)
        trimHistory()
    }

    private fun trimHistory() {
        // The oldest entries are dropped first once either list goes past 64.
        while (undoHistory.size > MaxHistoryEntries) undoHistory.removeAt(0)
        while (redoHistory.size > MaxHistoryEntries) redoHistory.removeAt(0)
    }

    private fun applySelectionTransform(
        controlIds: Set<String>,
        deltaCenterX: Float,
        deltaCenterY: Float,
        scaleFactor: Float,
        commit: Boolean
    ): Boolean {
        if (controlIds.isEmpty()) return false
        val updated = transformSelection(state.layout, controlIds, deltaCenterX, deltaCenterY, scaleFactor)
        return applyLayout(updated, commit)
    }

    private fun commitLayout(updated: TouchLayout): Boolean = applyLayout(updated, commit = true)

    private fun applyLayout(updated: TouchLayout, commit: Boolean): Boolean {
        // The current selection and primary are carried over unchanged.
        if (updated == state.layout) return false
        beginChange()
        update(updated, state.selectedControlIds, state.selectedControlId)
        return if (commit) finishChange() else true
    }

    private fun transformSelection(
        layout: TouchLayout,
        controlIds: Set<String>,
        deltaCenterX: Float,
        deltaCenterY: Float,
        scaleFactor: Float
    ): TouchLayout {
        // Controls are scaled around their mean center and then shifted. With centers 0.4 and 0.6
        // and a factor of 2, they move to 0.3 and 0.7, and their widths and heights double.
        val selected = layout.controls.filter { it.id in controlIds }
        if (selected.isEmpty()) return layout
        val anchorX = selected.map(TouchControl::centerX).average().toFloat()
        val anchorY = selected.map(TouchControl::centerY).average().toFloat()
        // The factor is limited to 0.2 to 5, centers to 0 to 1, and sizes to 0.03 to 1.
        val factor = scaleFactor.coerceIn(0.2f, 5f)
        return layout.copy(
            controls = layout.controls.map { control ->
                if (control.id !in controlIds) return@map control
                control.copy(
                    centerX = ((control.centerX - anchorX) * factor + anchorX + deltaCenterX)
                        .coerceIn(0f, 1f),
                    centerY = ((control.centerY - anchorY) * factor + anchorY + deltaCenterY)
                        .coerceIn(0f, 1f),
                    width = (control.width * factor).coerceIn(0.03f, 1f),
                    height = (control.height * factor).coerceIn(0.03f, 1f)
                )
            }
        )
    }

    private fun selectionScaleFactor(deltaSize: Float): Float =
        (deltaSize * 5f + 1f).coerceAtLeast(0.2f)

    private companion object {
        const val MaxHistoryEntries = 64
    }
}
