package emu.x360mobile.controller.shared

/** [selectedControlId] prefers [primaryControlId] while it is selected, else the first selected control in layout order. */
data class TouchLayoutEditState(
    val layout: TouchLayout,
    val selectedControlIds: Set<String>,
    val primaryControlId: String?,
) {
    /**
     * A primary id that is no longer selected is ignored. An empty selection gives null.
     */
    val selectedControlId: String?
        get() = primaryControlId?.takeIf { it in selectedControlIds }
            ?: layout.controls.firstOrNull { it.id in selectedControlIds }?.id
}
