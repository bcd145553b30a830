/*
 * Renders touch-overlay controller art onto a Canvas: button, trigger and pause art, a four-way
 * d-pad built from per-direction images, and analog sticks drawn as a base plus a moving nub.
 * Every drawable is loaded once at construction into a map keyed by resource id. Each draw path
 * looks its art up there, fits it to the control's frame with the aspect ratio kept, sets alpha
 * and draws it. Pressed controls get a translucent white glow behind the art and full alpha, while
 * idle ones are dimmed by fixed factors. The two Paint objects and the drawables keep per-call
 * state such as color, text size, bounds and alpha from one call to the next.
 */
package emu.x360mobile.controller.shared

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import kotlin.math.min

internal class TouchControlArtwork(context: Context) {
    private val resources = context.resources
    private val theme = context.theme
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val promptTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Each entry is loaded eagerly, and a value is null when the resource cannot be resolved. Draw
     * paths skip null art, and in that case drawControl and drawStick return false.
     */
    private val drawables = mapOf(
        R.drawable.touch_overlay_btn_a to load(R.drawable.touch_overlay_btn_a),
        R.drawable.touch_overlay_btn_b to load(R.drawable.touch_overlay_btn_b),
        R.drawable.touch_overlay_btn_x to load(R.drawable.touch_overlay_btn_x),
        R.drawable.touch_overlay_btn_y to load(R.drawable.touch_overlay_btn_y),
        R.drawable.touch_overlay_btn_lb to load(R.drawable.touch_overlay_btn_lb),
        R.drawable.touch_overlay_btn_rb to load(R.drawable.touch_overlay_btn_rb),
        R.drawable.touch_overlay_btn_lt to load(R.drawable.touch_overlay_btn_lt),
        R.drawable.touch_overlay_btn_rt to load(R.drawable.touch_overlay_btn_rt),
        R.drawable.touch_overlay_btn_back to load(R.drawable.touch_overlay_btn_back),
        R.drawable.touch_overlay_btn_start to load(R.drawable.touch_overlay_btn_start),
        R.drawable.touch_overlay_btn_share to load(R.drawable.touch_overlay_btn_share),
        R.drawable.touch_overlay_btn_dpad to load(R.drawable.touch_overlay_btn_dpad),
        R.drawable.touch_overlay_btn_dpad_up to load(R.drawable.touch_overlay_btn_dpad_up),
        R.drawable.touch_overlay_btn_dpad_down to load(R.drawable.touch_overlay_btn_dpad_down),
        R.drawable.touch_overlay_btn_dpad_left to load(R.drawable.touch_overlay_btn_dpad_left),
        R.drawable.touch_overlay_btn_dpad_right to load(R.drawable.touch_overlay_btn_dpad_right),
        R.drawable.touch_stick_base to load(R.drawable.touch_stick_base),
        R.drawable.touch_stick_nub to load(R.drawable.touch_stick_nub),
    )

    /**
     * True only for Button controls whose mask equals one of the four single d-pad masks. A
     * combined mask such as up plus left is not in the list, so it is not treated as d-pad here.
     */
    fun isDpadControl(control: TouchControl): Boolean =
        control.kind == TouchControlKind.Button && control.buttonMask in DpadMasks

    fun drawControl(
        canvas: Canvas,
        control: TouchControl,
        frame: RectF,
        active: Boolean,
        alpha: Float,
    ): Boolean {
        // D-pad buttons are rejected without drawing, because drawDpad renders them from a
        // combined mask. A false return also covers sticks and buttons with no matching art.
        if (isDpadControl(control)) return false
        val drawable = drawableFor(control) ?: return false
        // Caller alpha is scaled by the control's own opacity, e.g. 1.0 × 0.5 = 0.5. Idle dimming
        // below then gives 0.5 × 0.78 = 0.39.
        val clampedAlpha = (alpha * control.visualOpacity).coerceIn(0f, 1f)
        val prompt = promptLabelFor(control)
        
        // Find the actual content size in the drawable frame
        val contentFrame = fittedDrawableFrame(drawable, frame)
        
        // Circular glow only for round buttons without a prompt label.
        val useCircularGlow = control.round && prompt == null
        // The glow is sized from the fitted content rect rather than the full frame, so it hugs
        // the visible art when the frame's aspect differs from the drawable's.
        drawActiveGlow(canvas, contentFrame, useCircularGlow, active, clampedAlpha)
        
        val idleAlpha = if (active) 1f else IdleDrawableAlpha
        drawFittedDrawable(canvas, drawable, frame, clampedAlpha * idleAlpha)
        
        if (prompt != null) {
            val promptAlpha = if (active) 1f else IdleDrawableAlpha
            drawPromptLabel(canvas, prompt, contentFrame, clampedAlpha * promptAlpha)
        }
        return true
    }

    /**
     * Takes the whole d-pad state as one bit mask. With no bits set it draws the plain pad at idle
     * alpha, and with exactly one direction it draws only that direction's art at full alpha. With
     * two or more, e.g. up and right, it draws the plain pad at idle alpha and layers each
     * direction's overlay on top at 0.66. Unlike drawControl, no per-control opacity is applied.
     */
    fun drawDpad(canvas: Canvas, frame: RectF, activeMask: Int, alpha: Float) {
        val clampedAlpha = alpha.coerceIn(0f, 1f)
        // Any nonzero bit lights the round glow over the whole frame, before checking which
        // directions are set.
        if (activeMask != 0) {
            drawActiveGlow(canvas, frame, true, true, clampedAlpha)
        }
        val active = DpadMasks.filter { (it and activeMask) != 0 }
        if (active.size <= 1) {
            drawable(dpadDrawable(active.firstOrNull() ?: 0))?.let { drawable ->
                val idleAlpha = if (active.isEmpty()) IdleDrawableAlpha else 1f
                drawFittedDrawable(canvas, drawable, frame, clampedAlpha * idleAlpha)
            }
            return
        }
        drawable(R.drawable.touch_overlay_btn_dpad)?.let { drawFittedDrawable(canvas, it, frame, clampedAlpha * IdleDrawableAlpha) }
        active.forEach { mask ->
            drawable(dpadDrawable(mask))?.let { drawFittedDrawable(canvas, it, frame, clampedAlpha * MultiDirectionAlpha) }
        }
    }

    /**
     * Returns false for non-stick kinds or when either stick image is missing. Stick input is
     * clamped to -1..1, and positive Y moves the nub up on screen because it is subtracted from
     * centerY.
     */
    fun drawStick(
        canvas: Canvas,
        control: TouchControl,
        frame: RectF,
        normalizedX: Float,
        normalizedY: Float,
        active: Boolean,
        alpha: Float,
    ): Boolean {
        if (control.kind != TouchControlKind.LeftStick && control.kind != TouchControlKind.RightStick) {
            return false
        }
        val base = drawable(R.drawable.touch_stick_base) ?: return false
        val nub = drawable(R.drawable.touch_stick_nub) ?: return false
        val clampedAlpha = (alpha * control.visualOpacity).coerceIn(0f, 1f)
        drawActiveGlow(canvas, frame, true, active, clampedAlpha)
        drawFittedDrawable(canvas, base, frame, clampedAlpha * IdleDrawableAlpha)

        // For a 200×160 frame: diameter 160, travel 80 and nub size 83.2. Full right deflection
        // puts the nub center 80 px right of center, on the base circle's edge, so half the nub
        // lies outside it.
        val circleDiameter = min(frame.width(), frame.height())
        val travel = circleDiameter * StickCenterTravelFraction
        val nubSize = circleDiameter * StickNubFraction
        val x = normalizedX.coerceIn(-1f, 1f) * travel
        val y = normalizedY.coerceIn(-1f, 1f) * travel
        val nubFrame = RectF(
            frame.centerX() + x - (nubSize * 0.5f),
            frame.centerY() - y - (nubSize * 0.5f),
            frame.centerX() + x + (nubSize * 0.5f),
            frame.centerY() - y + (nubSize * 0.5f),
        )
        val nubAlpha = if (active) 1f else IdleNubAlpha
        drawFittedDrawable(canvas, nub, nubFrame, clampedAlpha * nubAlpha)
        return true
    }

    /**
     * Maps a control to its art, trying the eight known button masks first and then the trimmed
     * label for any other button mask. For example, a button labelled " select " gets the back
     * image. Sticks return null because drawStick draws them.
     */
    private fun drawableFor(control: TouchControl): Drawable? =
        when (control.kind) {
            TouchControlKind.Button -> when (control.buttonMask) {
                XInputButtons.A -> drawable(R.drawable.touch_overlay_btn_a)
                XInputButtons.B -> drawable(R.drawable.touch_overlay_btn_b)
                XInputButtons.X -> drawable(R.drawable.touch_overlay_btn_x)
                XInputButtons.Y -> drawable(R.drawable.touch_overlay_btn_y)
                XInputButtons.LeftShoulder -> drawable(R.drawable.touch_overlay_btn_lb)
                XInputButtons.RightShoulder -> drawable(R.drawable.touch_overlay_btn_rb)
                XInputButtons.Back -> drawable(R.drawable.touch_overlay_btn_back)
                XInputButtons.Start -> drawable(R.drawable.touch_overlay_btn_start)
                else -> drawableForLabel(control.label)
            }
            TouchControlKind.Pause -> drawable(R.drawable.touch_overlay_btn_share)
            TouchControlKind.LeftTrigger -> drawable(R.drawable.touch_overlay_btn_lt)
            TouchControlKind.RightTrigger -> drawable(R.drawable.touch_overlay_btn_rt)
            TouchControlKind.LeftStick,
            TouchControlKind.RightStick,
            -> null
        }

    /**
     * Only shoulders and triggers get a text label drawn over their art. A non-null label also
     * switches drawControl to a rounded-rectangle glow.
     */
    private fun promptLabelFor(control: TouchControl): String? =
        when (control.kind) {
            TouchControlKind.Button -> when (control.buttonMask) {
                XInputButtons.LeftShoulder -> "LB"
                XInputButtons.RightShoulder -> "RB"
                else -> null
            }
            TouchControlKind.LeftTrigger -> "LT"
            TouchControlKind.RightTrigger -> "RT"
            else -> null
        }

    /**
     * Case and surrounding spaces are ignored, and Locale.ROOT keeps the match independent of the
     * device locale. Unknown labels give null.
     */
    private fun drawableForLabel(label: String): Drawable? =
        when (label.trim().uppercase(Locale.ROOT)) {
            "A" -> drawable(R.drawable.touch_overlay_btn_a)
            "B" -> drawable(R.drawable.touch_overlay_btn_b)
            "X" -> drawable(R.drawable.touch_overlay_btn_x)
            "Y" -> drawable(R.drawable.touch_overlay_btn_y)
            "LB" -> drawable(R.drawable.touch_overlay_btn_lb)
            "RB" -> drawable(R.drawable.touch_overlay_btn_rb)
            "LT" -> drawable(R.drawable.touch_overlay_btn_lt)
            "RT" -> drawable(R.drawable.touch_overlay_btn_rt)
            "START" -> drawable(R.drawable.touch_overlay_btn_start)
            "BACK", "SELECT" -> drawable(R.drawable.touch_overlay_btn_back)
            "MENU", "PAUSE", "SHARE" -> drawable(R.drawable.touch_overlay_btn_share)
            else -> null
        }

    // Masks: 1 up, 2 down, 4 left, 8 right
    private fun dpadDrawable(mask: Int): Int =
        when (mask) {
            // Only the four exact single-direction masks get direction art. Zero and combined
            // masks fall through to the plain pad image.
            XInputButtons.DpadUp -> R.drawable.touch_overlay_btn_dpad_up
            XInputButtons.DpadDown -> R.drawable.touch_overlay_btn_dpad_down
            XInputButtons.DpadLeft -> R.drawable.touch_overlay_btn_dpad_left
            XInputButtons.DpadRight -> R.drawable.touch_overlay_btn_dpad_right
            else -> R.drawable.touch_overlay_btn_dpad
        }

    private fun drawable(resId: Int): Drawable? = drawables[resId]

    /**
     * Draws nothing when the control is idle or fully transparent, and glow opacity peaks at 64 of
     * 255. For a 100×80 frame the spread is 6.4: a round glow has radius 40 + 6.4 = 46.4, and a
     * rectangular one grows 6.4 on each side with a 12.8 corner radius.
     */
    private fun drawActiveGlow(canvas: Canvas, frame: RectF, round: Boolean, active: Boolean, alpha: Float) {
        if (!active || alpha <= 0f) {
            return
        }
        val glowAlpha = (64 * alpha).toInt().coerceIn(0, 255)
        glowPaint.color = Color.argb(glowAlpha, 255, 255, 255)
        val spread = min(frame.width(), frame.height()) * 0.08f
        if (round) {
            val radius = (min(frame.width(), frame.height()) * 0.5f) + spread
            canvas.drawCircle(frame.centerX(), frame.centerY(), radius, glowPaint)
        } else {
            val glowFrame = RectF(frame)
            glowFrame.inset(-spread, -spread)
            canvas.drawRoundRect(glowFrame, spread * 2f, spread * 2f, glowPaint)
        }
    }

    /**
     * Bounds are truncated to whole pixels. The shared drawable keeps these bounds and this alpha
     * until the next draw sets them again.
     */
    private fun drawFittedDrawable(canvas: Canvas, drawable: Drawable, frame: RectF, alpha: Float) {
        val fitted = fittedDrawableFrame(drawable, frame)
        drawable.bounds = Rect(
            fitted.left.toInt(),
            fitted.top.toInt(),
            fitted.right.toInt(),
            fitted.bottom.toInt(),
        )
        drawable.alpha = (255 * alpha).toInt().coerceIn(0, 255)
        drawable.draw(canvas)
    }

    /**
     * Scales the drawable's intrinsic size uniformly to fit inside frame and centers the result.
     * Sizes below 1, including the -1 reported by drawables with no intrinsic size, are treated as
     * 1. For example, 100×50 art in a 200×200 frame gives scale min(2, 4) = 2, producing a 200×100
     * rect with 50 px margins above and below.
     */
    private fun fittedDrawableFrame(drawable: Drawable, frame: RectF): RectF {
        val intrinsicWidth = drawable.intrinsicWidth.coerceAtLeast(1).toFloat()
        val intrinsicHeight = drawable.intrinsicHeight.coerceAtLeast(1).toFloat()
        val scale = min(
            frame.width() / intrinsicWidth,
            frame.height() / intrinsicHeight,
        )
        val fittedWidth = intrinsicWidth * scale
        val fittedHeight = intrinsicHeight * scale
        return RectF(
            frame.centerX() - fittedWidth * 0.5f,
            frame.centerY() - fittedHeight * 0.5f,
            frame.centerX() + fittedWidth * 0.5f,
            frame.centerY() + fittedHeight * 0.5f,
        )
    }

    /**
     * Text starts at 42% of the frame height and shrinks in proportion if it is wider than 62% of
     * the frame width. A 100×100 frame gives size 42, and if the label then measures 80, the size
     * becomes 42 × 62/80 ≈ 32.6.
     */
    private fun drawPromptLabel(canvas: Canvas, label: String, frame: RectF, alpha: Float) {
        promptTextPaint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        promptTextPaint.textSize = frame.height() * PromptTextHeightFraction
        val targetWidth = frame.width() * PromptTextWidthFraction
        val measuredWidth = promptTextPaint.measureText(label)
        if (measuredWidth > targetWidth && measuredWidth > 0f) {
            promptTextPaint.textSize *= targetWidth / measuredWidth
        }
        val metrics = promptTextPaint.fontMetrics
        // Ascent is negative and text is drawn from the baseline, so offsetting by half of ascent
        // plus descent centers the glyph box vertically.
        val baseline = frame.centerY() - ((metrics.ascent + metrics.descent) * 0.5f)
        canvas.drawText(label, frame.centerX(), baseline, promptTextPaint)
    }

    /**
     * mutate gives each loaded drawable its own state, so setting bounds and alpha here does not
     * change other drawables created from the same resource.
     */
    private fun load(resId: Int): Drawable? =
        ResourcesCompat.getDrawable(resources, resId, theme)?.mutate()

    private companion object {
        // These are multipliers on the clamped alpha, applied to idle art, to the idle stick nub,
        // and to each overlay when several d-pad directions are pressed.
        const val IdleDrawableAlpha = 0.78f
        const val IdleNubAlpha = 0.92f
        const val MultiDirectionAlpha = 0.66f
        const val PromptTextHeightFraction = 0.42f
        const val PromptTextWidthFraction = 0.62f
        const val StickCenterTravelFraction = 0.50f
        const val StickNubFraction = 0.52f

        // Up, down, left, right
        val DpadMasks = listOf(XInputButtons.DpadUp, XInputButtons.DpadDown, XInputButtons.DpadLeft, XInputButtons.DpadRight)
    }
}
