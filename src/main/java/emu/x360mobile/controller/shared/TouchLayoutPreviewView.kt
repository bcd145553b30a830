/*
 * Draws a preview of a TouchLayout. The view measures itself to a 16:9 box and outlines that box.
 * It then places each control, using TouchLayoutDisplayGeometry for the control's center and size
 * scale. Each control is first offered to TouchControlArtwork as a stick. Controls that call
 * declines are drawn as a filled and outlined circle or rounded rectangle with a centered label.
 * The four Paint objects are built once and reused on every draw.
 */
package emu.x360mobile.controller.shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class TouchLayoutPreviewView(
    context: Context,
    private var layout: TouchLayout,
) : View(context) {

    private val artwork = TouchControlArtwork(context)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x4431C48D
        style = Paint.Style.FILL
    }

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCCEFF4F8.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        textSize = 20f
    }

    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2B3540.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width comes from the spec's size whatever its mode, and is raised to at least 320 px.
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(320)
        val aspectHeight = (width * 9f / 16f).toInt()
        // A spec size of 0, as an unspecified height can report, counts as no limit, so the 16:9
        // height is used.
        val heightLimit = MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 } ?: aspectHeight
        // Height is the 16:9 height capped by the limit, and the limit is floored at 180. For
        // example, width 1080 gives 607, so a 400 limit yields 400 and a 100 limit yields 180.
        val height = minOf(aspectHeight, heightLimit.coerceAtLeast(180))
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The frame is stroked around the full view before any control is drawn, so controls paint
        // over it.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), frame)

        for (control in layout.controls) {
            val (centerX, centerY) = TouchLayoutDisplayGeometry.center(layout, control, width.toFloat(), height.toFloat())
            val scale = TouchLayoutDisplayGeometry.sizeUnits(layout, control, width.toFloat(), height.toFloat())
            // The one scale from sizeUnits multiplies both width and height, so each control keeps
            // its width-to-height ratio.
            val controlWidth = control.width * scale
            val controlHeight = control.height * scale
            val bounds = RectF(
                centerX - controlWidth / 2f,
                centerY - controlHeight / 2f,
                centerX + controlWidth / 2f,
                centerY + controlHeight / 2f,
            )

            // Sticks are drawn with their artwork; everything else gets a plain shape and label.
            if (artwork.drawStick(canvas, control, bounds, 0f, 0f, false, 1f)) {
                continue
            }

            if (control.round) {
                // Round controls use the smaller dimension, so a non-square round control becomes
                // a circle that fits inside its bounds.
                val radius = minOf(controlWidth, controlHeight) / 2f
                // Fill goes down before stroke so the outline stays visible on top of it.
                canvas.drawCircle(centerX, centerY, radius, fill)
                canvas.drawCircle(centerX, centerY, radius, stroke)
            } else {
                canvas.drawRoundRect(bounds, 8f, 8f, fill)
                canvas.drawRoundRect(bounds, 8f, 8f, stroke)
            }

            // The baseline sits 0.35 × textSize below the center so the glyphs look roughly
            // centered on the control; with textSize 20 that is 7 px.
            canvas.drawText(
                control.label,
                centerX,
                centerY + text.textSize * 0.35f,
                text,
            )
        }
    }
}
