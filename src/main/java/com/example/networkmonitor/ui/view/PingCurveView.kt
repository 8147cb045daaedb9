package com.example.networkmonitor.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Live latency curve of both ping targets: IP1 blue, IP2 green, newest sample at the right edge.
 * A null or negative sample is a lost probe; it breaks the line and is marked red on the baseline.
 * Samples are one per probe, so the x axis counts probes and nowEpochMs only names the right edge.
 */
class PingCurveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Scales strokes and text, e.g. 3 for the off-screen screenshot render. */
    var renderScale: Float = 1f
        set(value) { field = value; invalidate() }

    private var samples1: List<Double?> = emptyList()
    private var samples2: List<Double?> = emptyList()
    private var zoomFactor = 1.0

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val lossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF453A") }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#33909090") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8E8E93") }

    fun setData(samples1: List<Double?>, samples2: List<Double?>, zoomFactor: Double, nowEpochMs: Long) {
        this.samples1 = samples1
        this.samples2 = samples2
        this.zoomFactor = if (zoomFactor > 0) zoomFactor else 1.0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density * renderScale
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val top = 14f * d
        val bottom = h - 4f * d
        // Top of the scale: the largest latency seen, rounded up to 10 ms, divided by the zoom.
        val peak = (samples1 + samples2).filterNotNull().filter { it >= 0 }.maxOrNull() ?: 0.0
        val scaleMax = (kotlin.math.ceil(maxOf(peak, 10.0) / 10.0) * 10.0 / zoomFactor).coerceAtLeast(1.0)

        canvas.drawLine(0f, bottom, w, bottom, gridPaint)
        canvas.drawLine(0f, top, w, top, gridPaint)
        textPaint.textSize = 10f * d
        canvas.drawText("${scaleMax.toInt()} ms", 2f * d, top - 3f * d, textPaint)

        // Both series share one x step, so the same probe index lines up on both curves.
        val n = maxOf(samples1.size, samples2.size)
        if (n == 0) return
        val step = if (n > 1) w / (n - 1) else 0f
        drawSeries(canvas, samples1, n, step, top, bottom, scaleMax, Color.parseColor("#0A84FF"), d)
        drawSeries(canvas, samples2, n, step, top, bottom, scaleMax, Color.parseColor("#34C759"), d)
    }

    private fun drawSeries(
        canvas: Canvas, samples: List<Double?>, n: Int, step: Float,
        top: Float, bottom: Float, scaleMax: Double, color: Int, d: Float
    ) {
        linePaint.color = color
        linePaint.strokeWidth = 1.8f * d
        val path = Path()
        var penDown = false
        // Right-aligned: the newest sample sits at the right edge.
        val offset = n - samples.size
        samples.forEachIndexed { i, v ->
            val x = (offset + i) * step
            if (v == null || v < 0) {
                canvas.drawCircle(x, bottom, 2.2f * d, lossPaint)
                penDown = false
                return@forEachIndexed
            }
            val y = bottom - ((v / scaleMax).coerceAtMost(1.0) * (bottom - top)).toFloat()
            if (penDown) path.lineTo(x, y) else path.moveTo(x, y)
            if (samples.size == 1) canvas.drawCircle(x, y, 2.2f * d, linePaint)
            penDown = true
        }
        canvas.drawPath(path, linePaint)
    }
}
