/*
 * Draws a Fresco image-loading progress indicator as a ring arc whose sweep follows the drawable
 * level, which onLevelChange stores before requesting a redraw.
 */
package com.pelritia.unitejnv.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import com.facebook.drawee.drawable.ProgressBarDrawable

import kotlin.math.roundToInt

class FrescoProgressBar : ProgressBarDrawable() {

    private val radius = 50f

    private var lev: Float = 0.toFloat()
    private val round = RectF()
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.strokeWidth = 16f
        paint.style = Paint.Style.STROKE
    }

    override fun onLevelChange(level: Int): Boolean {
        lev = level.toFloat()
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        // Builds a 100 px square centred in the bounds; the halves use integer division, so a
        // width of 201 puts the left edge at 50.
        round.set(bounds.width() / 2 - radius,
                bounds.height() / 2 - radius,
                bounds.width() / 2 + radius,
                bounds.height() / 2 + radius)
        drawCircle(canvas, lev, getColor())
    }

    /**
     * The sweep starts at 0 degrees, the three o'clock position, so level 5000 draws the
     * right-to-left half ring.
     */
    private fun drawCircle(canvas: Canvas, level: Float, color: Int) {
        paint.color = color
        // The level runs from 0 to 10000, so 2500 sweeps a quarter of the ring.
        canvas.drawArc(round, 0f, (360 * level / 10000).roundToInt().toFloat(), false, paint)
    }
}
