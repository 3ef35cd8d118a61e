/*
 * Draws the single Shape passed to setPage on a dark background, mapping its 64×64 grid onto the
 * largest centred square that fits the view. setPage stores the shape and invalidates, so onDraw
 * repaints with it. A null shape leaves only the background.
 */
package com.jalvavan.edocreader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** 画布：64×64 坐标系等比缩放居中，4 种形状。 */
class EdocView(context: Context) : View(context) {
    private var shape: EdocParser.Shape? = null
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE }
    private val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 120, 180, 255); style = Paint.Style.FILL }
    private val bezierPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(90, 220, 160); style = Paint.Style.STROKE }
    private val bgPaint = Paint().apply { color = Color.rgb(16, 18, 26) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(235, 235, 245) }

    fun setPage(s: EdocParser.Shape?) { shape = s; invalidate() }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        val s = shape ?: return
        // Example: a 1080×1920 view gives scale 16.875, ox 0 and oy 420, so grid point (64,64)
        // maps to (1080,1500).
        val scale = minOf(width, height) / 64f
        val ox = (width - 64f * scale) / 2f
        val oy = (height - 64f * scale) / 2f
        // Stroke width follows scale, so lines stay one eighth of a grid unit thick at any view
        // size.
        linePaint.strokeWidth = scale / 8f
        bezierPaint.strokeWidth = scale / 8f
        val p = s.p
        when (s.type) {
            1 -> canvas.drawLine(ox + p[0] * scale, oy + p[1] * scale, ox + p[2] * scale, oy + p[3] * scale, linePaint)
            2 -> {
                val path = Path()
                path.moveTo(ox + p[0] * scale, oy + p[1] * scale)
                path.quadTo(ox + p[2] * scale, oy + p[3] * scale, ox + p[4] * scale, oy + p[5] * scale)
                canvas.drawPath(path, bezierPaint)
            }
            // p[2] and p[3] are width and height, added to the corner at p[0], p[1].
            3 -> canvas.drawRect(
                ox + p[0] * scale, oy + p[1] * scale,
                ox + (p[0] + p[2]) * scale, oy + (p[1] + p[3]) * scale, rectPaint,
            )
            4 -> {
                val txt = s.text
                if (!txt.isNullOrEmpty()) {
                    // p[2] gives text height in grid units; adding 0.8 of the size to the baseline
                    // puts p[1] roughly at the top of the glyphs.
                    textPaint.textSize = p[2] * scale
                    canvas.drawText(txt, ox + p[0] * scale, oy + p[1] * scale + textPaint.textSize * 0.8f, textPaint)
                }
            }
        }
    }
}
