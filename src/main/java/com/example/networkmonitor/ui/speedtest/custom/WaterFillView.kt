package com.example.networkmonitor.ui.speedtest.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.log10
import kotlin.math.sin

/**
 * Water fill behind the speed figures: the level rises with the speed on a log scale (1000 Mbps
 * fills it), blue for download, green for upload, white-ish in the starry theme.
 */
class WaterFillView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var level = 0f
    private var isUpload = false
    private var spaceTheme = false
    private var phase = 0f

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    fun updateSpeed(speed: Double, isUpload: Boolean) {
        this.isUpload = isUpload
        level = if (speed.isNaN() || speed <= 0) 0f else (log10(1 + speed) / 3.0).coerceIn(0.0, 1.0).toFloat()
        // Each update moves the wave on, so the surface ripples while the test runs.
        phase += 0.35f
        invalidate()
    }

    fun reset() {
        level = 0f
        phase = 0f
        invalidate()
    }

    fun setSpaceTheme(on: Boolean) {
        spaceTheme = on
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (level <= 0f || width == 0 || height == 0) return
        val base = when {
            spaceTheme -> Color.WHITE
            isUpload -> Color.parseColor("#32D74B")
            else -> Color.parseColor("#0A84FF")
        }
        fillPaint.color = Color.argb(if (spaceTheme) 46 else 64, Color.red(base), Color.green(base), Color.blue(base))
        val w = width.toFloat()
        val h = height.toFloat()
        val surface = h * (1f - level)
        val amp = h * 0.03f
        path.reset()
        path.moveTo(0f, h)
        var x = 0f
        while (x <= w) {
            path.lineTo(x, surface + amp * sin(x / w * 4f * Math.PI.toFloat() + phase))
            x += w / 40f
        }
        path.lineTo(w, h)
        path.close()
        canvas.drawPath(path, fillPaint)
    }
}
