/*
 * Draws an editable preview of a touch-control layout inside a 16:9 frame centred in the view, and
 * lets one finger select controls and drag to move, resize or fade them. ACTION_DOWN hit-tests and
 * updates the selection, then saves the layout and touch point as the gesture baseline and tells
 * the listener. Each ACTION_MOVE rebuilds the layout from that baseline according to the editor
 * mode. Lifting the tracked pointer reports the result, while ACTION_CANCEL restores the baseline.
 * The host pushes layout, selection, mode, scope, snapping and preview appearance through the
 * setters, and each setter redraws.
 */
package emu.x360mobile.controller.shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * The listener receives the selection changes and the start, finish or cancellation of each drag,
 * always with the layout and selection held at that moment.
 */
internal class TouchLayoutEditorView(
    context: Context,
    initialLayout: TouchLayout,
    private val listener: TouchLayoutEditorListener,
) : View(context) {
    /**
     * GridDivisions of 20 gives a grid step of 0.05 of the frame on each axis. MoveSnapThreshold
     * is in the same frame-fraction units as control centres. NoPointer marks that no finger is
     * being tracked.
     */
    private companion object {
        const val GridDivisions = 20
        const val MoveSnapThreshold = 0.016f
        const val LandscapeAspectRatio = 16f / 9f
        const val NoPointer = MotionEvent.INVALID_POINTER_ID
    }

    /**
     * These paints are created once and reused by every draw call; several of them get their
     * colour, alpha or text size reassigned per control, so those values hold only for the draw in
     * progress.
     */
    private val surfacePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF101512.toInt()
            style = Paint.Style.FILL
        }
    private val framePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF64736B.toInt()
            style = Paint.Style.STROKE
            strokeWidth = dp(1.5f)
        }
    private val gridPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This literal already fits in an Int, so it needs no toInt; its alpha is overwritten
            // for every line in drawGrid anyway.
            color = 0x55384A3E
            style = Paint.Style.STROKE
            strokeWidth = dp(1f)
        }
    private val guidePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF66CC33.toInt()
            style = Paint.Style.STROKE
            strokeWidth = dp(1.5f)
        }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(1.5f)
        }
    private val selectedFramePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFEFF4F8.toInt()
            style = Paint.Style.STROKE
            strokeWidth = dp(2f)
        }
    private val textPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
        }
    /**
     * The artwork helper decides how d-pads, sticks and other kinds are rendered; drawControl
     * falls back to plain shapes only when it draws nothing.
     */
    private val artwork = TouchControlArtwork(context)
    /**
     * The frame is in view pixels and is empty when padding leaves no room; every hit test and
     * coordinate conversion is relative to it.
     */
    private val canvasFrame = RectF()

    /**
     * The layout is replaced with copies, never edited in place, so the reference saved in
     * gestureStartLayout stays an unchanged baseline.
     */
    private var layout = initialLayout
    /**
     * The initial selection is the atomic group of the first control, or empty when the layout has
     * no controls.
     */
    private var selectedControlIds =
        initialLayout.controls
            .firstOrNull()
            ?.id
            ?.let { TouchEditorSelection.atomicGroup(initialLayout, it) }
            .orEmpty()
    private var primaryControlId = initialLayout.controls.firstOrNull()?.id
    private var editorMode = TouchEditorMode.Position
    private var editorScope = TouchEditorScope.Selection
    private var multiSelectEnabled = false
    private var snapEnabled = true
    private var visualOpacity = 0.65f
    private var visualScale = 1f
    /**
     * gestureStartLayout is non-null exactly while a drag is running: ACTION_DOWN sets it, and
     * finishGesture or ACTION_CANCEL clears it.
     */
    private var activePointerId = NoPointer
    private var gestureStartX = 0f
    private var gestureStartY = 0f
    private var gestureStartLayout: TouchLayout? = null
    /**
     * These are the snapped positions, as frame fractions, of the green guide lines; null means no
     * guide is drawn on that axis.
     */
    private var activeSnapX: Float? = null
    private var activeSnapY: Float? = null

    init {
        setBackgroundColor(0xFF0D1210.toInt())
        // Clickable and focusable so the view gets touch and accessibility clicks; onTouchEvent
        // calls performClick itself.
        isClickable = true
        isFocusable = true
    }

    /**
     * A single id is widened to its atomic group, and a null id clears the selection.
     */
    fun setState(
        layout: TouchLayout,
        selectedControlId: String?,
    ) {
        val selectedIds =
            selectedControlId
                ?.let { TouchEditorSelection.atomicGroup(layout, it) }
                .orEmpty()
        setState(layout, selectedIds, selectedControlId)
    }

    /**
     * Ids missing from the new layout are dropped before the groups are expanded, so stale ids
     * disappear. A primary id is kept only if it is still selected; otherwise the first selected
     * control in layout order takes its place. Example: ids {a, x} with primary x, where x no
     * longer exists, gives a's group with a as primary.
     */
    fun setState(
        layout: TouchLayout,
        selectedControlIds: Set<String>,
        primaryControlId: String?,
    ) {
        this.layout = layout
        this.selectedControlIds =
            TouchEditorSelection.expandAtomicGroups(
                layout = layout,
                controlIds = selectedControlIds.filterTo(linkedSetOf()) { controlId -> layout.controls.any { it.id == controlId } },
            )
        this.primaryControlId =
            primaryControlId
                ?.takeIf { it in this.selectedControlIds }
                ?: layout.controls.firstOrNull { it.id in this.selectedControlIds }?.id
        // Guides belong to the previous layout's positions, so they are cleared.
        activeSnapX = null
        activeSnapY = null
        invalidate()
    }

    /**
     * The mode and scope are read again on every move event. Changing them also drops any guide
     * lines that are showing.
     */
    fun setEditorConfiguration(
        mode: TouchEditorMode,
        scope: TouchEditorScope,
        multiSelectEnabled: Boolean,
    ) {
        editorMode = mode
        editorScope = scope
        this.multiSelectEnabled = multiSelectEnabled
        activeSnapX = null
        activeSnapY = null
        invalidate()
    }

    fun setSnapEnabled(enabled: Boolean) {
        snapEnabled = enabled
        activeSnapX = null
        activeSnapY = null
        invalidate()
    }

    /**
     * Out-of-range values are clamped rather than rejected: opacity 0 becomes 0.1 and scale 2
     * becomes 1.5.
     */
    fun setPreviewAppearance(
        opacity: Float,
        scale: Float,
    ) {
        visualOpacity = opacity.coerceIn(0.1f, 1f)
        visualScale = scale.coerceIn(0.6f, 1.5f)
        invalidate()
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateCanvasFrame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The frame is also recomputed on every draw, so it follows the current size and padding.
        updateCanvasFrame()
        // With an empty frame nothing is drawn, and ACTION_DOWN is refused because an empty RectF
        // contains no point.
        if (canvasFrame.isEmpty) return
        canvas.drawRoundRect(canvasFrame, dp(8f), dp(8f), surfacePaint)
        canvas.save()
        // Clipping cuts off any part of a control that extends past the frame. The restore comes
        // before the outline so the border itself is not clipped.
        canvas.clipRect(canvasFrame)
        if (snapEnabled) drawGrid(canvas)
        activeSnapX?.let { x ->
            val lineX = canvasFrame.left + x * canvasFrame.width()
            canvas.drawLine(lineX, canvasFrame.top, lineX, canvasFrame.bottom, guidePaint)
        }
        activeSnapY?.let { y ->
            val lineY = canvasFrame.top + y * canvasFrame.height()
            canvas.drawLine(canvasFrame.left, lineY, canvasFrame.right, lineY, guidePaint)
        }
        // Several d-pad pieces are drawn as one combined d-pad.
        val dpads = layout.controls.filter { artwork.isDpadControl(it) }
        // Two or more d-pad pieces share one square frame. It is drawn with no direction lit, and
        // its alpha is the preview opacity times the faintest piece's opacity. One selection frame
        // covers it if any piece is in the effective set.
        if (dpads.size >= 2) {
            val dpadFrame = dpadCompositeFrame(dpads)
            val dpadSelected = dpads.any { it.id in effectiveControlIds() }
            artwork.drawDpad(
                canvas = canvas,
                frame = dpadFrame,
                activeMask = 0,
                alpha = visualOpacity * (dpads.map { it.visualOpacity }.minOrNull() ?: 1f),
            )
            if (dpadSelected) drawSelectionFrame(canvas, dpadFrame)
        }
        // Controls are drawn in list order, so later ones appear on top; controlAt searches the
        // same list in reverse, so a tap picks the topmost one.
        layout.controls.forEach { control ->
            val selected = control.id in effectiveControlIds()
            // Pieces already drawn as the composite are skipped; a lone d-pad piece still goes
            // through drawControl.
            if (dpads.size >= 2 && artwork.isDpadControl(control)) return@forEach
            drawControl(canvas, control, selected)
        }
        canvas.restore()
        canvas.drawRoundRect(canvasFrame, dp(8f), dp(8f), framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false on ACTION_DOWN means this view gets no further events of that
                // touch sequence.
                if (!canvasFrame.contains(event.x, event.y)) {
                    false
                } else {
                    val hit = controlAt(event.x, event.y)
                    // In Selection scope a tap on empty frame area clears the selection; in
                    // AllControls scope it keeps it. No drag starts either way.
                    if (hit == null) {
                        if (editorScope == TouchEditorScope.Selection) selectControl(null, additive = false)
                        performClick()
                        true
                    } else {
                        // In Selection scope an additive tap that removes the group leaves the
                        // effective set empty, so no drag starts. In AllControls scope the set
                        // holds every control and is never empty here.
                        selectControl(hit.id, additive = multiSelectEnabled)
                        if (effectiveControlIds().isEmpty()) {
                            performClick()
                            true
                        } else {
                            // At ACTION_DOWN the only pointer is at index 0. The parent is asked
                            // not to intercept, so it cannot take the drag away mid-gesture.
                            activePointerId = event.getPointerId(0)
                            gestureStartX = event.x
                            gestureStartY = event.y
                            gestureStartLayout = layout
                            parent?.requestDisallowInterceptTouchEvent(true)
                            // The listener receives the layout as it was before any movement,
                            // together with the selection just set.
                            listener.onEditStarted(layout, selectedControlIds, primaryControlId)
                            true
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex gives -1 when the tracked finger is absent from this event.
                // Then the event is consumed only if a finger is still being tracked.
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex >= 0 && gestureStartLayout != null) {
                    updateGesture(event.getX(pointerIndex), event.getY(pointerIndex))
                    true
                } else {
                    activePointerId != NoPointer
                }
            }
            // Only the lifting of the tracked finger ends the drag; other fingers lifting are
            // ignored, and extra fingers going down fall through to the default handling.
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = event.actionIndex
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    finishGesture()
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                // With no drag running, activePointerId is NoPointer, so this branch neither
                // finishes nor clicks.
                if (event.getPointerId(event.actionIndex) == activePointerId) {
                    finishGesture()
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                // On cancel the baseline layout is restored, and the listener hears
                // onEditCancelled instead of onEditFinished; with no drag running nothing happens.
                gestureStartLayout?.let {
                    layout = it
                    gestureStartLayout = null
                    activePointerId = NoPointer
                    activeSnapX = null
                    activeSnapY = null
                    parent?.requestDisallowInterceptTouchEvent(false)
                    listener.onEditCancelled()
                    invalidate()
                }
                true
            }
            else -> super.onTouchEvent(event)
        }

    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun finishGesture() {
        // The guard means a second call, or a call when no drag is running, does nothing;
        // otherwise the final layout goes to the listener.
        if (gestureStartLayout == null) return
        gestureStartLayout = null
        activePointerId = NoPointer
        activeSnapX = null
        activeSnapY = null
        parent?.requestDisallowInterceptTouchEvent(false)
        listener.onEditFinished(layout, selectedControlIds, primaryControlId)
        invalidate()
    }

    /**
     * Each move is computed from the baseline layout and the ACTION_DOWN point, so the result
     * reflects the total displacement since the press, not the step since the last event.
     */
    private fun updateGesture(
        x: Float,
        y: Float,
    ) {
        val source = gestureStartLayout ?: return
        val targetIds = effectiveControlIds()
        if (targetIds.isEmpty()) return
        layout =
            when (editorMode) {
                TouchEditorMode.Position -> moveControls(source, targetIds, x, y)
                TouchEditorMode.Scale -> scaleControls(source, targetIds, x, y)
                TouchEditorMode.Opacity -> fadeControls(source, targetIds, x)
            }
        invalidate()
    }

    private fun moveControls(
        source: TouchLayout,
        controlIds: Set<String>,
        x: Float,
        y: Float,
    ): TouchLayout {
        // The pixel displacement becomes a fraction of the frame, the same units as centerX and
        // centerY; coerceAtLeast(1f) avoids dividing by zero.
        var deltaX = (x - gestureStartX) / canvasFrame.width().coerceAtLeast(1f)
        var deltaY = (y - gestureStartY) / canvasFrame.height().coerceAtLeast(1f)
        val selectedControls = source.controls.filter { it.id in controlIds }
        if (selectedControls.isEmpty()) return source
        val shorterSide = minOf(canvasFrame.width(), canvasFrame.height())
        // Keep every moved control fully inside the canvas.
        val minDeltaX =
            selectedControls.maxOf { control ->
                0.5f * (control.width * shorterSide * visualScale) / canvasFrame.width() - control.centerX
            }
        val maxDeltaX =
            selectedControls.minOf { control ->
                1f - 0.5f * (control.width * shorterSide * visualScale) / canvasFrame.width() - control.centerX
            }
        val minDeltaY =
            selectedControls.maxOf { control ->
                0.5f * (control.height * shorterSide * visualScale) / canvasFrame.height() - control.centerY
            }
        val maxDeltaY =
            selectedControls.minOf { control ->
                1f - 0.5f * (control.height * shorterSide * visualScale) / canvasFrame.height() - control.centerY
            }
        // Where controls already stick out on both sides, no shift keeps them all inside, and that
        // axis stays put.
        deltaX = if (minDeltaX <= maxDeltaX) deltaX.coerceIn(minDeltaX, maxDeltaX) else 0f
        deltaY = if (minDeltaY <= maxDeltaY) deltaY.coerceIn(minDeltaY, maxDeltaY) else 0f
        activeSnapX = null
        activeSnapY = null
        // Snapping only applies with exactly one moving control; in AllControls scope that means a
        // layout with a single control. The snapped value replaces the clamped delta, and a guide
        // appears only on an axis that actually snapped.
        if (snapEnabled && selectedControls.size == 1) {
            val control = selectedControls.first()
            val snappedX =
                TouchLayoutEditorMath.snap(
                    value = control.centerX + deltaX,
                    candidates = alignmentCandidates(control.id, horizontal = true),
                    threshold = MoveSnapThreshold,
                )
            val snappedY =
                TouchLayoutEditorMath.snap(
                    value = control.centerY + deltaY,
                    candidates = alignmentCandidates(control.id, horizontal = false),
                    threshold = MoveSnapThreshold,
                )
            deltaX = snappedX.value - control.centerX
            deltaY = snappedY.value - control.centerY
            activeSnapX = snappedX.value.takeIf { snappedX.snapped }
            activeSnapY = snappedY.value.takeIf { snappedY.snapped }
        }
        // Only the targeted controls change, and the list order, which is also the draw order, is
        // kept.
        return source.copy(
            controls =
                source.controls.map { control ->
                    if (control.id !in controlIds) {
                        control
                    } else {
                        control.copy(
                            centerX = control.centerX + deltaX,
                            centerY = control.centerY + deltaY,
                        )
                    }
                },
        )
    }

    /**
     * Dragging right or up enlarges, because screen y grows downward. Scale is 1 + (dx − dy) /
     * shorterSide, clamped to 0.25..4. On a 1600×900 frame, dragging 450 px right gives 1.5;
     * dragging 900 px left gives 0, clamped to 0.25.
     */
    private fun scaleControls(
        source: TouchLayout,
        controlIds: Set<String>,
        x: Float,
        y: Float,
    ): TouchLayout {
        val selectedControls = source.controls.filter { it.id in controlIds }
        if (selectedControls.isEmpty()) return source
        // Centres are scaled about the mean centre of the targets, so a group spreads or gathers
        // around it, while a single control keeps its centre before clamping.
        val startCenterX = selectedControls.map { it.centerX }.average().toFloat()
        val startCenterY = selectedControls.map { it.centerY }.average().toFloat()
        val deltaPixels = (x - gestureStartX) - (y - gestureStartY)
        val scale =
            (1f + deltaPixels / minOf(canvasFrame.width(), canvasFrame.height()).coerceAtLeast(1f))
                .coerceIn(0.25f, 4f)
        activeSnapX = null
        activeSnapY = null
        return source.copy(
            controls =
                source.controls.map { control ->
                    if (control.id !in controlIds) {
                        control
                    } else {
                        // Each scaled control goes through
                        // TouchLayoutEditorMath.clampControlForCanvas with the frame size and
                        // preview scale.
                        TouchLayoutEditorMath.clampControlForCanvas(
                            control = control,
                            centerX = startCenterX + (control.centerX - startCenterX) * scale,
                            centerY = startCenterY + (control.centerY - startCenterY) * scale,
                            width = control.width * scale,
                            height = control.height * scale,
                            canvasWidth = canvasFrame.width(),
                            canvasHeight = canvasFrame.height(),
                            visualScale = visualScale,
                        )
                    }
                },
        )
    }

    private fun fadeControls(
        source: TouchLayout,
        controlIds: Set<String>,
        x: Float,
    ): TouchLayout {
        // Only horizontal movement counts: a drag across the full frame width adds 1 to opacity,
        // so 400 px right on a 1600 px frame adds 0.25 to each control's baseline opacity, clamped
        // to 0.05..1.
        val opacityDelta = (x - gestureStartX) / canvasFrame.width().coerceAtLeast(1f)
        activeSnapX = null
        activeSnapY = null
        return source.copy(
            controls =
                source.controls.map { control ->
                    if (control.id !in controlIds) {
                        control
                    } else {
                        control.copy(visualOpacity = (control.visualOpacity + opacityDelta).coerceIn(0.05f, 1f))
                    }
                },
        )
    }

    /**
     * The candidates are the grid lines, the frame centre, and the drawn centre of every other
     * control, each converted back to a frame fraction. The moving control is left out, so during
     * a drag its own position never attracts it.
     */
    private fun alignmentCandidates(
        controlId: String,
        horizontal: Boolean,
    ): List<Float> =
        buildList {
            addAll(TouchLayoutEditorMath.gridCandidates())
            add(0.5f)
            layout.controls.forEach { control ->
                if (control.id == controlId) return@forEach
                val frame = controlFrame(control)
                add(
                    if (horizontal) {
                        (frame.centerX() - canvasFrame.left) / canvasFrame.width()
                    } else {
                        (frame.centerY() - canvasFrame.top) / canvasFrame.height()
                    },
                )
            }
        }

    /**
     * A non-additive tap replaces the selection with the tapped group. An additive tap removes the
     * group if every member is already selected, and adds it otherwise. Example: selection {a, b}
     * with primary a; an additive tap on b leaves {a} and keeps a as primary.
     */
    private fun selectControl(
        controlId: String?,
        additive: Boolean,
    ) {
        if (controlId == null) {
            selectedControlIds = emptySet()
            primaryControlId = null
        } else {
            val group = TouchEditorSelection.atomicGroup(layout, controlId)
            selectedControlIds =
                when {
                    !additive -> group
                    group.all { it in selectedControlIds } -> selectedControlIds - group
                    else -> selectedControlIds + group
                }
            primaryControlId = if (controlId in selectedControlIds) controlId else primaryControlId?.takeIf { it in selectedControlIds }
        }
        // The listener is notified on every call, including a clear and a tap that leaves the
        // selection unchanged.
        listener.onControlSelectionChanged(selectedControlIds, primaryControlId)
        invalidate()
    }

    /**
     * AllControls ignores the selection and targets every control, in layout order.
     */
    private fun effectiveControlIds(): Set<String> =
        when (editorScope) {
            TouchEditorScope.Selection -> selectedControlIds
            TouchEditorScope.AllControls -> layout.controls.mapTo(linkedSetOf()) { it.id }
        }

    private fun controlAt(
        x: Float,
        y: Float,
    ): TouchControl? {
        val dpads = layout.controls.filter { artwork.isDpadControl(it) }
        // When the composite d-pad is hit it returns the first piece, and the piece's atomic group
        // then sets what gets selected.
        if (dpads.size >= 2 && dpadCompositeFrame(dpads).contains(x, y)) return dpads.first()
        for (control in layout.controls.asReversed()) {
            val frame = controlFrame(control)
            if (!frame.contains(x, y)) continue
            // A round control is hit only inside the circle drawn in its square frame, so the
            // corners fall through to the controls beneath it.
            if (control.round) {
                val radius = frame.width() * 0.5f
                val dx = x - frame.centerX()
                val dy = y - frame.centerY()
                if (dx * dx + dy * dy <= radius * radius) return control
            } else {
                return control
            }
        }
        return null
    }

    /**
     * Needs at least one control. The union of the piece frames is grown into a square around its
     * centre using the longer side, so a 200×120 union becomes 200×200.
     */
    private fun dpadCompositeFrame(controls: List<TouchControl>): RectF {
        val frame = RectF(controlFrame(controls.first()))
        controls.drop(1).forEach { frame.union(controlFrame(it)) }
        val size = maxOf(frame.width(), frame.height())
        val half = size * 0.5f
        return RectF(frame.centerX() - half, frame.centerY() - half, frame.centerX() + half, frame.centerY() + half)
    }

    /**
     * Converts a control to a pixel rectangle: TouchLayoutDisplayGeometry gives the centre offset
     * and size units for the current frame, and the preview scale multiplies the size.
     */
    private fun controlFrame(control: TouchControl): RectF {
        val (localCenterX, localCenterY) =
            TouchLayoutDisplayGeometry.center(
                layout = layout,
                control = control,
                viewportWidth = canvasFrame.width(),
                viewportHeight = canvasFrame.height(),
            )
        val centerX = canvasFrame.left + localCenterX
        val centerY = canvasFrame.top + localCenterY
        val sizeScale =
            TouchLayoutDisplayGeometry.sizeUnits(
                layout = layout,
                control = control,
                viewportWidth = canvasFrame.width(),
                viewportHeight = canvasFrame.height(),
            )
        val width = control.width * sizeScale * visualScale
        val height = control.height * sizeScale * visualScale
        // A round control uses the smaller side, so its circle fits inside a square frame.
        if (control.round) {
            val radius = minOf(width, height) * 0.5f
            return RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        }
        return RectF(centerX - width * 0.5f, centerY - height * 0.5f, centerX + width * 0.5f, centerY + height * 0.5f)
    }

    private fun drawGrid(canvas: Canvas) {
        for (index in 1 until GridDivisions) {
            val ratio = index / GridDivisions.toFloat()
            val x = canvasFrame.left + canvasFrame.width() * ratio
            val y = canvasFrame.top + canvasFrame.height() * ratio
            gridPaint.alpha = if (index % 5 == 0) 120 else 55
            canvas.drawLine(x, canvasFrame.top, x, canvasFrame.bottom, gridPaint)
            canvas.drawLine(canvasFrame.left, y, canvasFrame.right, y, gridPaint)
        }
    }

    private fun drawControl(
        canvas: Canvas,
        control: TouchControl,
        selected: Boolean,
    ) {
        val frame = controlFrame(control)
        // Drawing tries, in order, the d-pad, the stick artwork with its knob centred, and the
        // generic artwork; each artwork call returns whether it drew. Only the plain shapes below
        // remain as a fallback.
        if (artwork.isDpadControl(control)) {
            val mask = if (selected) control.buttonMask else 0
            artwork.drawDpad(canvas, frame, mask, visualOpacity * control.visualOpacity)
            if (selected) drawSelectionFrame(canvas, frame)
            return
        }
        if (artwork.drawStick(canvas, control, frame, normalizedX = 0f, normalizedY = 0f, active = selected, alpha = visualOpacity)) {
            if (selected) drawSelectionFrame(canvas, frame)
            return
        }
        if (artwork.drawControl(canvas, control, frame, selected, visualOpacity)) {
            if (selected) drawSelectionFrame(canvas, frame)
            return
        }

        // With the default preview opacity 0.65 and control opacity 1, alpha is 165, and an
        // unselected fill uses 165 × 0.42 = 69. The floor of 30 keeps faint controls visible.
        val alpha = (visualOpacity * control.visualOpacity * 255f).toInt().coerceIn(30, 255)
        fillPaint.color =
            if (selected) Color.argb(alpha, 255, 255, 255) else Color.argb((alpha * 0.42f).toInt(), 255, 255, 255)
        strokePaint.color = if (selected) 0xFFEFF4F8.toInt() else 0xFFB9CBD7.toInt()
        if (control.round) {
            val radius = frame.width() * 0.5f
            canvas.drawCircle(frame.centerX(), frame.centerY(), radius, fillPaint)
            canvas.drawCircle(frame.centerX(), frame.centerY(), radius, strokePaint)
            // Sticks drawn by the fallback get an inner ring at 42% of the radius.
            if (control.kind == TouchControlKind.LeftStick || control.kind == TouchControlKind.RightStick) {
                canvas.drawCircle(frame.centerX(), frame.centerY(), radius * 0.42f, strokePaint)
            }
        } else {
            canvas.drawRoundRect(frame, dp(8f), dp(8f), fillPaint)
            canvas.drawRoundRect(frame, dp(8f), dp(8f), strokePaint)
        }
        if (!control.labelHidden) drawLabel(canvas, control.label, frame)
        if (selected) drawSelectionFrame(canvas, frame)
    }

    private fun drawSelectionFrame(
        canvas: Canvas,
        frame: RectF,
    ) {
        canvas.drawRoundRect(frame, dp(5f), dp(5f), selectedFramePaint)
    }

    private fun drawLabel(
        canvas: Canvas,
        label: String,
        frame: RectF,
    ) {
        // The text size starts at min(22dp, 55% of frame height) and drops 1dp at a time, down to
        // min(9dp, that height), until the label fits. If it still does not fit, characters are
        // trimmed, and the last three are swapped for "..." when more than three remain.
        val maxWidth = (frame.width() - dp(8f)).coerceAtLeast(dp(8f))
        val maxHeight = (frame.height() * 0.55f).coerceAtLeast(dp(8f))
        val minimumTextSize = minOf(dp(9f), maxHeight)
        textPaint.textSize = minOf(dp(22f), maxHeight)
        while (textPaint.textSize > minimumTextSize && textPaint.measureText(label) > maxWidth) {
            textPaint.textSize = (textPaint.textSize - dp(1f)).coerceAtLeast(minimumTextSize)
        }
        var displayLabel = label
        while (textPaint.measureText(displayLabel) > maxWidth && displayLabel.length > 1) {
            displayLabel = displayLabel.dropLast(1)
        }
        if (displayLabel != label && displayLabel.length > 3) displayLabel = displayLabel.dropLast(3) + "..."
        // The ellipsis can make the text wider again, so anything that still does not fit is
        // skipped rather than overflowing.
        if (textPaint.measureText(displayLabel) > maxWidth) return
        val metrics = textPaint.fontMetrics
        // Ascent is negative, so this baseline puts the midpoint between ascent and descent at the
        // frame's centre.
        val baseline = frame.centerY() - (metrics.ascent + metrics.descent) * 0.5f
        canvas.drawText(displayLabel, frame.centerX(), baseline, textPaint)
    }

    /**
     * Fits the largest 16:9 frame inside the padded area and centres it. A 1000×800 area gives
     * 1000×562.5 at top offset 118.75. A 2000×900 area would need 1125 px of height, so it becomes
     * 1600×900 with left offset 200.
     */
    private fun updateCanvasFrame() {
        val availableWidth = (width - paddingLeft - paddingRight).toFloat().coerceAtLeast(0f)
        val availableHeight = (height - paddingTop - paddingBottom).toFloat().coerceAtLeast(0f)
        if (availableWidth <= 0f || availableHeight <= 0f) {
            canvasFrame.setEmpty()
            return
        }
        var frameWidth = availableWidth
        var frameHeight = frameWidth / LandscapeAspectRatio
        if (frameHeight > availableHeight) {
            frameHeight = availableHeight
            frameWidth = frameHeight * LandscapeAspectRatio
        }
        val left = paddingLeft.toFloat() + (availableWidth - frameWidth) * 0.5f
        val top = paddingTop.toFloat() + (availableHeight - frameHeight) * 0.5f
        canvasFrame.set(left, top, left + frameWidth, top + frameHeight)
    }

    /**
     * Converts density-independent pixels to pixels using the current display density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
