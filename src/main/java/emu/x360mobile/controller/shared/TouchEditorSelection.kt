/*
 * Groups touch controls so that editor operations treat the A/B/X/Y face buttons and the four
 * D-pad directions as single units. A control joins a group when either its button mask or its
 * lowercased id matches that group. atomicGroup resolves one control to its group,
 * expandAtomicGroups unions those groups for a selection, and isDpadSelection checks whether a
 * selection is wholly D-pad.
 */
package emu.x360mobile.controller.shared

object TouchEditorSelection {
    private val abxyMasks = setOf(XInputButtons.A, XInputButtons.B, XInputButtons.X, XInputButtons.Y)
    private val abxyIds = setOf("a", "b", "x", "y")
    private val dpadMasks = setOf(XInputButtons.DpadUp, XInputButtons.DpadDown, XInputButtons.DpadLeft, XInputButtons.DpadRight)
    private val dpadIds = setOf("du", "dd", "dl", "dr", "dpad_up", "dpad_down", "dpad_left", "dpad_right")

    /** IDs of the atomic group (ABXY or D-pad cluster) containing [controlId], or just that control. */
    fun atomicGroup(layout: TouchLayout, controlId: String): Set<String> {
        // An id not found in the layout yields an empty set, so expandAtomicGroups silently drops
        // it.
        val control = layout.controls.firstOrNull { it.id == controlId } ?: return emptySet()
        if (control.buttonMask in abxyMasks || control.id.lowercase() in abxyIds) {
            return layout.controls
                .filter { it.buttonMask in abxyMasks || it.id.lowercase() in abxyIds }
                .map { it.id }
                .toSet()
        }
        if (control.buttonMask in dpadMasks || control.id.lowercase() in dpadIds) {
            return layout.controls
                .filter { it.buttonMask in dpadMasks || it.id.lowercase() in dpadIds }
                .map { it.id }
                .toSet()
        }
        return setOf(control.id)
    }

    /**
     * Keeps ids in first-seen order without repeats; for example, selecting "a" and "b" adds the
     * four face-button ids once.
     */
    fun expandAtomicGroups(layout: TouchLayout, controlIds: Collection<String>): Set<String> {
        val expanded = linkedSetOf<String>()
        controlIds.forEach { id ->
            expanded.addAll(atomicGroup(layout, id))
        }
        return expanded
    }

    fun isDpadSelection(layout: TouchLayout, controlIds: Collection<String>): Boolean {
        if (controlIds.isEmpty()) return false
        val selected = layout.controls.filter { it.id in controlIds }
        // The sizes differ when an id is absent from the layout or ids repeat, and then the result
        // is false.
        if (selected.size != controlIds.size) return false
        return selected.all { it.buttonMask in dpadMasks || it.id.lowercase() in dpadIds }
    }
}
