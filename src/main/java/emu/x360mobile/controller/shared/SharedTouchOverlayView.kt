/*
 * Draws a controller layout over the screen, maps each touch pointer to a layout control, a
 * combined d-pad or a native move/look screen half, and hands the resolved input state to a sink.
 * Settings and layout are pulled from the configuration provider into cached fields, and
 * per-control pixel geometry is built from them; drawing and hit testing both read that same
 * geometry. Each touch event updates the pointer map, then publishState resolves it through
 * TouchResolver with an increasing packet number. Two main-looper handlers run timed work: one
 * dims and then hides the overlay when idle, the other zeroes look deflection once moves stop.
 */
package emu.x360mobile.controller.shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * The configuration provider is only read inside refreshCachedState, so new values take effect on
 * attach, on becoming visible, or when refreshCachedState is called.
 */
open class SharedTouchOverlayView(
    context: Context,
    private val configurationProvider: () -> TouchOverlayConfiguration,
    private val sink: TouchInputSink,
) : View(context) {
    /**
     * Multiplies the configured opacity: 1 is shown, 0.35 dimmed, 0 hidden; at 0 onDraw skips
     * drawing entirely.
     */
    private var fadeMultiplier = 1f
    /**
     * When false, scheduleFadeIfIdle never posts the fade, so the overlay stays fully shown.
     */
    private var cachedAutoFade = true

    /**
     * These deprecated constants are still used below: the two ids tag native pointers and the
     * decay is the clearNativeLook delay.
     */
    companion object {
        @Deprecated("The native look route now uses the control identity.")
        const val NativeLookControlId = "native_look"

        @Deprecated("The native move route now uses the control identity.")
        const val NativeMoveControlId = "native_move"

        @Deprecated("The native look route now uses the control identity.")
        const val NativeLookDecayMs = 32L
    }
    /**
     * Pixel placement of one control: units is pixels per layout unit after scaling, radius is
     * half the shorter side, rect is null for round controls while frame is always the bounding
     * box.
     */
    private data class DrawControlGeometry(
        val control: TouchControl,
        val cx: Float,
        val cy: Float,
        val units: Float,
        val radius: Float,
        val rect: RectF?,
        val frame: RectF,
        val textSize: Float,
    )

    /**
     * A square frame around all d-pad controls, drawn and hit-tested as one pad.
     */
    private data class DpadDrawGeometry(
        val frame: RectF,
        val controls: List<DrawControlGeometry>,
    )

    private val fadeHandler = Handler(Looper.getMainLooper())
    /**
     * Runs 5 s after going idle, dims to 0.35 and chains the hide 3 s later; both runnables
     * re-check visibility and pointers so nothing fades while a finger is down.
     */
    private val fadeToDim = Runnable {
        if (visibility == VISIBLE && pointers.isEmpty()) {
            fadeMultiplier = 0.35f; invalidate()
            fadeHandler.postDelayed(fadeToHidden, 3_000)
        }
    }
    private val fadeToHidden = Runnable {
        if (visibility == VISIBLE && pointers.isEmpty()) { fadeMultiplier = 0f; invalidate() }
    }

    /**
     * Incremented before every resolve, so each published state carries a new sequence number.
     */
    private var packet = 0
    /**
     * The last published pauseRequested value; onPauseRequested fires only on a false-to-true
     * edge.
     */
    private var pauseHeld = false
    /**
     * Alpha values of these paints are overwritten on every draw from the effective opacity.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF; style = Paint.Style.FILL }
    private val activeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB8FFFFFF.toInt(); style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCEFF4F8.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 28f }
    /**
     * Dashed guide stroke sized in dp: 2 dp wide with 8 dp dashes and gaps.
     */
    private val nativeGuide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f * resources.displayMetrics.density
        pathEffect = DashPathEffect(floatArrayOf(8f * resources.displayMetrics.density, 8f * resources.displayMetrics.density), 0f)
    }
    /**
     * Keyed by MotionEvent pointer id and kept in insertion order, so lastOrNull in drawControl
     * picks the most recently captured pointer on a stick.
     */
    private val pointers = linkedMapOf<Int, TouchPointer>()
    private val artwork = TouchControlArtwork(context)
    /**
     * Rebuilt on every draw from the control ids of the current pointers.
     */
    private val activeControlIds = linkedSetOf<String>()
    private val inputHandler = Handler(Looper.getMainLooper())
    /**
     * Look axes come from per-move deltas, so without this reset the last delta would keep turning
     * while a finger rests; it publishes only when some look pointer actually had a nonzero axis.
     */
    private val clearNativeLook = Runnable {
        var changed = false
        pointers.replaceAll { _, pointer ->
            if (pointer.role != TouchPointerRole.NativeLook || (pointer.axisX == 0f && pointer.axisY == 0f)) pointer
            else { changed = true; pointer.copy(axisX = 0f, axisY = 0f) }
        }
        if (changed && visibility == VISIBLE) publishState()
    }

    private var cachedLayoutId = ""
    /**
     * Used until the first refreshCachedState replaces it with the configured layout.
     */
    private var cachedLayout: TouchLayout = TouchLayouts.fpsFull()
    private var cachedOpacity = 0.65f
    private var cachedScale = 1.0f
    private var cachedNativeMode = false
    private var cachedGeometries: List<DrawControlGeometry> = emptyList()
    private var cachedDpadGeometry: DpadDrawGeometry? = null
    /**
     * Keys of the last geometry build; rebuildGeometry skips unforced calls when all of them still
     * match.
     */
    private var cachedGeometryWidth = 0
    private var cachedGeometryHeight = 0
    private var cachedGeometryLayoutId = ""
    private var cachedGeometryScale = 0f

    /**
     * Loads settings and layout, then starts the idle fade timer.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshCachedState()
        scheduleFadeIfIdle()
    }

    /**
     * Timers are cancelled first so no runnable fires after detach; notifyPauseRelease forces a
     * publish even with no pointers, so held input is released.
     */
    override fun onDetachedFromWindow() {
        fadeHandler.removeCallbacksAndMessages(null)
        inputHandler.removeCallbacksAndMessages(null)
        clearPointersAndPublish(notifyPauseRelease = true)
        super.onDetachedFromWindow()
    }

    /**
     * Stored positions and native anchors are in old pixels, so pointers are dropped on a real
     * resize but not on the first sizing from zero.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldw > 0 && oldh > 0 && (w != oldw || h != oldh)) clearPointersAndPublish()
        rebuildGeometry(force = true)
    }

    /**
     * sink.onDraw is called on every draw pass, even when nothing is painted.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        sink.onDraw()
        if (fadeMultiplier <= 0f || cachedOpacity <= 0f) return
        activeControlIds.clear()
        pointers.values.forEach { activeControlIds += it.controlId }
        // Example: opacity 0.65 while dimmed at 0.35 gives 0.2275, so fill alpha is 19, active
        // fill 30, stroke 46 and text 57.
        val effectiveOpacity = (cachedOpacity * fadeMultiplier.coerceIn(0f, 1f)).coerceIn(0f, 1f)
        fill.alpha = (effectiveOpacity * 0x55).toInt().coerceIn(0, 255)
        activeFill.alpha = (effectiveOpacity * 0x88).toInt().coerceIn(0, 255)
        stroke.alpha = (effectiveOpacity * 0xCC).toInt().coerceIn(0, 255)
        text.alpha = (effectiveOpacity * 0xFF).toInt().coerceIn(0, 255)
        // D-pad buttons intentionally have no individual press-highlight - the combined pad animates the held direction.
        val dpadGeometry = cachedDpadGeometry
        cachedGeometries.forEach { geometry ->
            val control = geometry.control
            // Individual d-pad parts are skipped when the combined pad exists, and sticks are
            // skipped in native mode where the screen halves replace them.
            if ((dpadGeometry != null && artwork.isDpadControl(control)) || (cachedNativeMode && control.isStick)) return@forEach
            drawControl(canvas, geometry, activeControlIds.contains(control.id), effectiveOpacity)
        }
        if (dpadGeometry != null) {
            // ORs the direction masks of all d-pad pointers so two fingers on the pad show both
            // directions.
            val activeMask = pointers.values.fold(0) { mask, pointer -> mask or (pointer.buttonMaskOverride ?: 0) }
            // The pad is drawn at the lowest visual opacity among its parts.
            val dpadVisualOpacity = dpadGeometry.controls
                .map { it.control.visualOpacity }
                .minOrNull() ?: 1f
            artwork.drawDpad(canvas, dpadGeometry.frame, activeMask, effectiveOpacity * dpadVisualOpacity)
        }
        if (cachedNativeMode) drawNativeGuides(canvas, effectiveOpacity)
    }

    /**
     * The sink sees every raw event and the overlay is revealed even when input is blocked; a
     * blocked event changes no pointers and publishes nothing.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        sink.onRawMotionEvent(event)
        sink.onTouchActivity()
        revealForTouch()
        if (sink.shouldBlockResolvedInput()) {
            scheduleFadeIfIdle()
            return true
        }
        when (event.actionMasked) {
            // actionIndex is clamped into the pointer range before use.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> capturePointer(event, event.actionIndex.coerceIn(0, event.pointerCount - 1))
            MotionEvent.ACTION_MOVE -> {
                var nativeLookChanged = false
                // Every pointer is updated on each move, and only native look pointers rearm the
                // decay timer.
                repeat(event.pointerCount) { index -> if (updatePointer(event, index)) nativeLookChanged = true }
                if (nativeLookChanged) {
                    inputHandler.removeCallbacks(clearNativeLook)
                    // Zero the look deflection unless another move arrives shortly.
                    inputHandler.postDelayed(clearNativeLook, NativeLookDecayMs)
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // Removes the lifting pointer; for ACTION_UP this is the last remaining one.
                if (event.pointerCount > 0) {
                    val removed = event.actionIndex.coerceIn(0, event.pointerCount - 1)
                    pointers.remove(event.getPointerId(removed))
                }
                // The decay timer is only needed while some look pointer remains.
                if (pointers.values.none { it.role == TouchPointerRole.NativeLook }) {
                    inputHandler.removeCallbacks(clearNativeLook)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                inputHandler.removeCallbacks(clearNativeLook)
                pointers.clear()
            }
        }
        // State is published after every event that was not blocked, including unhandled action
        // types.
        publishState()
        scheduleFadeIfIdle()
        invalidate()
        return true
    }

    /**
     * Hiding drops all pointers and timers and publishes with gameplayEnabled false; showing
     * reloads configuration and restarts the idle timer.
     */
    fun setOverlayVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else GONE
        fadeHandler.removeCallbacksAndMessages(null)
        fadeMultiplier = if (visible) 1f else 0f
        if (!visible) {
            inputHandler.removeCallbacksAndMessages(null)
            pointers.clear()
        }
        publishState()
        if (visible) { refreshCachedState(); scheduleFadeIfIdle() }
        invalidate()
    }

    /**
     * Always publishes, even when no pointer was held.
     */
    fun clearInput() = clearPointersAndPublish(notifyPauseRelease = true)

    /**
     * Settings are read before the layout so a native-mode switch can drop pointers captured under
     * the old mode; rebuild=false on both steps leaves one forced geometry rebuild at the end.
     */
    fun refreshCachedState() {
        val previousNativeMode = cachedNativeMode
        refreshSettings(rebuild = false)
        if (previousNativeMode != cachedNativeMode && pointers.isNotEmpty()) clearPointersAndPublish()
        refreshLayout(force = true, rebuild = false)
        rebuildGeometry(force = true)
        invalidate()
    }

    /**
     * Hit order is the combined d-pad frame, then regular controls, then the native screen halves;
     * a d-pad pointer is pinned to the first pad control's center and carries its direction in
     * buttonMaskOverride.
     */
    private fun capturePointer(event: MotionEvent, index: Int) {
        val dpadGeometry = cachedDpadGeometry
        if (dpadGeometry != null && dpadGeometry.frame.contains(event.getX(index), event.getY(index))) {
            dpadGeometry.controls.firstOrNull()?.control?.let { virtualControl ->
                pointers[event.getPointerId(index)] = TouchPointer(
                    id = event.getPointerId(index),
                    controlId = virtualControl.id,
                    x = virtualControl.centerX,
                    y = virtualControl.centerY,
                    pressure = event.getPressure(index),
                    buttonMaskOverride = dpadMaskAt(dpadGeometry.frame, event.getX(index), event.getY(index)),
                )
            }
            return
        }
        val control = controlAt(event.getX(index), event.getY(index))
        if (control == null) {
            captureNativePointer(event, index)
            return
        }
        // Without geometry for the hit control, the touch is not captured.
        val geometry = cachedGeometries.firstOrNull { it.control.id == control.id } ?: return
        val (normalizedX, normalizedY) = pointerCoordinates(geometry, event.getX(index), event.getY(index))
        // Stored in layout units, relative to the control's layout center.
        pointers[event.getPointerId(index)] = TouchPointer(event.getPointerId(index), control.id, normalizedX, normalizedY, event.getPressure(index))
    }

    /**
     * Left half moves and right half looks; on a 1080 px wide view, x = 400 is move and x = 700 is
     * look.
     */
    private fun captureNativePointer(event: MotionEvent, index: Int) {
        if (!cachedNativeMode || width <= 0 || height <= 0) return
        val role = if (event.getX(index) < width * 0.5f) TouchPointerRole.NativeMove else TouchPointerRole.NativeLook
        if (pointers.values.any { it.role == role }) return // Prevent one pad from consuming two pointers.
        val x = event.getX(index); val y = event.getY(index)
        // Anchor and previous sample both start at the landing point, so the first move is
        // measured from where the finger went down.
        pointers[event.getPointerId(index)] = TouchPointer(
            id = event.getPointerId(index),
            controlId = if (role == TouchPointerRole.NativeMove) NativeMoveControlId else NativeLookControlId,
            x = x, y = y, pressure = event.getPressure(index), role = role,
            anchorX = x, anchorY = y, previousX = x, previousY = y,
        )
    }

    /**
     * Returns true only for native look pointers, which tells onTouchEvent to rearm the look
     * decay.
     */
    private fun updatePointer(event: MotionEvent, index: Int): Boolean {
        val pointerId = event.getPointerId(index)
        val pointer = pointers[pointerId] ?: return false
        if (pointer.role != TouchPointerRole.Control) {
            val currentX = event.getX(index); val currentY = event.getY(index)
            val (axisX, axisY) = when (pointer.role) {
                // Move deflection is the offset from the fixed anchor; look deflection is the
                // delta since the previous sample, which is then advanced to the current point.
                TouchPointerRole.NativeMove -> NativeTouchMath.movementAxes(pointer.anchorX, pointer.anchorY, currentX, currentY, width.toFloat(), height.toFloat())
                TouchPointerRole.NativeLook -> NativeTouchMath.lookAxes(pointer.previousX, pointer.previousY, currentX, currentY, width.toFloat(), height.toFloat())
                else -> 0f to 0f
            }
            pointers[pointerId] = pointer.copy(x = currentX, y = currentY, pressure = event.getPressure(index), previousX = currentX, previousY = currentY, axisX = axisX, axisY = axisY)
            return pointer.role == TouchPointerRole.NativeLook
        }
        // D-pad pointers keep the pad center as position and only recompute the direction; if the
        // pad geometry is gone the pointer is left as it was.
        if (pointer.buttonMaskOverride != null) {
            val dpadGeometry = cachedDpadGeometry ?: return false
            pointers[pointerId] = pointer.copy(
                pressure = event.getPressure(index),
                buttonMaskOverride = dpadMaskAt(dpadGeometry.frame, event.getX(index), event.getY(index)),
            )
            return false
        }
        // A control pointer stays bound to its control after sliding outside the frame, so its
        // coordinates can go beyond the control's bounds.
        val control = cachedLayout.controls.firstOrNull { it.id == pointer.controlId } ?: return false
        val geometry = cachedGeometries.firstOrNull { it.control.id == control.id } ?: return false
        val (updatedX, updatedY) = pointerCoordinates(geometry, event.getX(index), event.getY(index))
        pointers[pointerId] = pointer.copy(x = updatedX, y = updatedY, pressure = event.getPressure(index))
        return false
    }

    /**
     * Searches in reverse so later layout controls, drawn on top, win overlapping hits.
     */
    private fun controlAt(x: Float, y: Float): TouchControl? =
        cachedGeometries.asReversed().firstOrNull { entry ->
            val control = entry.control
            if (artwork.isDpadControl(control)) return@firstOrNull false
            if (cachedNativeMode && control.isStick) return@firstOrNull false
            if (!entry.frame.contains(x, y)) return@firstOrNull false
            // Round controls need a hit inside the inscribed circle: with radius 50 at (100,100),
            // a touch at (140,140) gives 3200 > 2500 and misses though inside the frame.
            if (control.round) {
                val dx = x - entry.cx
                val dy = y - entry.cy
                dx * dx + dy * dy <= entry.radius * entry.radius
            } else true
        }?.control

    /**
     * Converts pixels to layout units around the control center: centerX 10, cx 500, units 20 and
     * pointer 540 give 12; units is held at least 1.
     */
    private fun pointerCoordinates(geometry: DrawControlGeometry, pointerX: Float, pointerY: Float): Pair<Float, Float> {
        val units = geometry.units.coerceAtLeast(1f)
        return (geometry.control.centerX + ((pointerX - geometry.cx) / units)) to
            (geometry.control.centerY + ((pointerY - geometry.cy) / units))
    }

    /**
     * Normalizes to -1..1 at the frame edges: a 200 px wide frame centered at 300 gives 0.8 for x
     * = 380, and values beyond 1 outside it.
     */
    private fun dpadMaskAt(frame: RectF, x: Float, y: Float): Int {
        val radiusX = (frame.width() * 0.5f).coerceAtLeast(1f)
        val radiusY = (frame.height() * 0.5f).coerceAtLeast(1f)
        val normalizedX = (x - frame.centerX()) / radiusX
        val normalizedY = (y - frame.centerY()) / radiusY
        return TouchDpadMath.resolveMask(normalizedX, normalizedY)
    }

    /**
     * onStatePublished fires before resolving, and gameplayEnabled is overridden from visibility
     * on every publish.
     */
    private fun publishState() {
        sink.onStatePublished()
        packet++
        val state = TouchResolver.resolve(cachedLayout, pointers.values, packet).copy(gameplayEnabled = visibility == VISIBLE)
        if (state.pauseRequested && !pauseHeld) sink.onPauseRequested()
        pauseHeld = state.pauseRequested
        sink.onResolvedState(state)
    }

    /**
     * Skips the publish when there is nothing to release, unless a publish is forced; the look
     * decay timer is always cancelled.
     */
    private fun clearPointersAndPublish(notifyPauseRelease: Boolean = false) {
        inputHandler.removeCallbacks(clearNativeLook)
        if (!notifyPauseRelease && pointers.isEmpty() && !pauseHeld) return
        pointers.clear()
        publishState()
    }

    /**
     * Cancels any pending fade and redraws only if the overlay was dimmed or hidden.
     */
    private fun revealForTouch() {
        fadeHandler.removeCallbacksAndMessages(null)
        if (fadeMultiplier == 1f) return
        fadeMultiplier = 1f
        invalidate()
    }

    /**
     * Restarts the 5 s idle timer, which runs only while no pointer is held.
     */
    private fun scheduleFadeIfIdle() {
        fadeHandler.removeCallbacksAndMessages(null)
        if (cachedAutoFade && visibility == VISIBLE && pointers.isEmpty()) fadeHandler.postDelayed(fadeToDim, 5_000)
    }

    /**
     * Reloads only when the layout id changed, unless forced; the sink is told after each reload.
     */
    private fun refreshLayout(force: Boolean = false, rebuild: Boolean = true) {
        val configuration = configurationProvider()
        val layoutId = configuration.layoutId
        if (!force && layoutId == cachedLayoutId) return
        cachedLayoutId = layoutId
        cachedLayout = configuration.layout
        sink.onLayoutReloaded()
        if (rebuild) rebuildGeometry(force = true)
    }

    /**
     * Opacity is clamped to 0..1 and scale to 0.6..1.5, so a scale of 2.0 becomes 1.5; turning
     * auto-fade off cancels timers and restores full visibility.
     */
    private fun refreshSettings(rebuild: Boolean = true) {
        val previousScale = cachedScale
        val configuration = configurationProvider()
        cachedOpacity = configuration.opacity.coerceIn(0f, 1f)
        cachedScale = configuration.scale.coerceIn(0.6f, 1.5f)
        cachedNativeMode = configuration.nativeMode
        cachedAutoFade = configuration.autoFade
        if (!cachedAutoFade) { fadeHandler.removeCallbacksAndMessages(null); fadeMultiplier = 1f }
        sink.onSettingsReloaded()
        // Only a scale change alters pixel geometry here.
        if (rebuild && previousScale != cachedScale) rebuildGeometry(force = true)
    }

    /**
     * With no size yet, the geometry is emptied so nothing draws or hit-tests.
     */
    private fun rebuildGeometry(force: Boolean = false) {
        val canvasWidth = width; val canvasHeight = height
        if (canvasWidth <= 0 || canvasHeight <= 0) { cachedGeometries = emptyList(); cachedDpadGeometry = null; return }
        if (!force && cachedGeometryWidth == canvasWidth && cachedGeometryHeight == canvasHeight && cachedGeometryLayoutId == cachedLayoutId && cachedGeometryScale == cachedScale) return
        cachedGeometries = cachedLayout.controls.map { control ->
            val (centerX, centerY) = TouchLayoutDisplayGeometry.center(cachedLayout, control, canvasWidth.toFloat(), canvasHeight.toFloat())
            // Example: 8 units times scale 1.25 is 10 px per unit, so a 6 by 4 control gets a 60
            // by 40 frame and radius 20; text is 27.5, and at scale 0.6 the 13.2 result is raised
            // to 16.
            val units = TouchLayoutDisplayGeometry.sizeUnits(cachedLayout, control, canvasWidth.toFloat(), canvasHeight.toFloat()) * cachedScale
            val pixelWidth = control.width * units
            val pixelHeight = control.height * units
            val frame = RectF(centerX - pixelWidth / 2f, centerY - pixelHeight / 2f, centerX + pixelWidth / 2f, centerY + pixelHeight / 2f)
            DrawControlGeometry(control, centerX, centerY, units, min(pixelWidth, pixelHeight) / 2f, if (control.round) null else frame, frame, (22f * cachedScale).coerceIn(16f, 34f))
        }
        val dpadControls = cachedGeometries.filter { artwork.isDpadControl(it.control) }
        // Needs two or more d-pad controls; their frames are united and then made square on the
        // longer edge around the union center, so 180 by 120 becomes 180 by 180.
        cachedDpadGeometry = if (dpadControls.size >= 2) {
            val frame = RectF(dpadControls.first().frame)
            dpadControls.drop(1).forEach { frame.union(it.frame) }
            val edge = max(frame.width(), frame.height())
            val radius = edge / 2f
            DpadDrawGeometry(RectF(frame.centerX() - radius, frame.centerY() - radius, frame.centerX() + radius, frame.centerY() + radius), dpadControls)
        } else null
        // Records the keys that the skip check in this method compares.
        cachedGeometryWidth = canvasWidth; cachedGeometryHeight = canvasHeight; cachedGeometryLayoutId = cachedLayoutId; cachedGeometryScale = cachedScale
        sink.onGeometryRebuilt()
    }

    /**
     * The d-pad branch is reached only without a combined pad; sticks and other controls fall back
     * to plain shapes when the artwork reports it did not draw them.
     */
    private fun drawControl(canvas: Canvas, geometry: DrawControlGeometry, active: Boolean, alpha: Float) {
        val control = geometry.control
        if (artwork.isDpadControl(control)) {
            artwork.drawDpad(canvas, geometry.frame, if (active) control.buttonMask else 0, alpha * control.visualOpacity)
            return
        }
        if (control.isStick) {
            // The stick knob follows the most recently captured control pointer on that stick.
            val pointer = pointers.values.lastOrNull { it.role == TouchPointerRole.Control && it.controlId == control.id }
            val (stickX, stickY) = pointer?.let { TouchStickMath.normalized(control, it) } ?: (0f to 0f)
            if (artwork.drawStick(canvas, control, geometry.frame, stickX, stickY, active, alpha)) return
        }
        if (artwork.drawControl(canvas, control, geometry.frame, active, alpha)) return
        val fallbackFill = if (active) activeFill else fill
        if (control.round) {
            canvas.drawCircle(geometry.cx, geometry.cy, geometry.radius, fallbackFill)
            canvas.drawCircle(geometry.cx, geometry.cy, geometry.radius, stroke)
            if (control.kind == TouchControlKind.LeftStick || control.kind == TouchControlKind.RightStick)
                canvas.drawCircle(geometry.cx, geometry.cy, geometry.radius * 0.42f, stroke)
        } else {
            // Only non-round controls carry a rect.
            val frame = geometry.rect ?: return
            canvas.drawRoundRect(frame, 10f, 10f, fallbackFill); canvas.drawRoundRect(frame, 10f, 10f, stroke)
        }
        if (!control.labelHidden) {
            text.textSize = geometry.textSize
            // Moving the baseline down by 0.35 of the text size places the label near the vertical
            // center.
            canvas.drawText(control.label, geometry.cx, geometry.cy + text.textSize * 0.35f, text)
        }
    }

    /**
     * Draws the dividing line, then a ring at the move anchor and a knob offset by the axes; axisY
     * is subtracted so positive Y draws upward.
     */
    private fun drawNativeGuides(canvas: Canvas, alpha: Float) {
        nativeGuide.alpha = (alpha * 0x70).toInt().coerceIn(0, 255)
        canvas.drawLine(width * 0.5f, 0f, width * 0.5f, height.toFloat(), nativeGuide)
        val move = pointers.values.firstOrNull { it.role == TouchPointerRole.NativeMove } ?: return
        val radius = NativeTouchMath.movementRadius(width.toFloat(), height.toFloat())
        canvas.drawCircle(move.anchorX, move.anchorY, radius, nativeGuide)
        canvas.drawCircle(move.anchorX + move.axisX * radius, move.anchorY - move.axisY * radius, radius * 0.34f, nativeGuide)
    }

    /**
     * Sticks are hidden and not hit-tested in native mode.
     */
    private val TouchControl.isStick: Boolean
        get() = kind == TouchControlKind.LeftStick || kind == TouchControlKind.RightStick

}
