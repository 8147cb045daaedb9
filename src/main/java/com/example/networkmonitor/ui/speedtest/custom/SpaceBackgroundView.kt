package com.example.networkmonitor.ui.speedtest.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Random
import kotlin.math.sin

/**
 * Starry background of the speed test: a deep night sky with fixed stars that twinkle and drift
 * while a test runs.
 */
class SpaceBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // x, y (0..1), radius in dp and twinkle phase of each star; the seed keeps the sky the same.
    private val stars = Random(7L).let { r -> List(120) { floatArrayOf(r.nextFloat(), r.nextFloat(), 0.6f + r.nextFloat() * 1.4f, r.nextFloat() * 6.28f) } }
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var t = 0f
    private var animator: ValueAnimator? = null

    fun setTesting(on: Boolean) {
        if (!on) {
            animator?.cancel()
            animator = null
            return
        }
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { t += 0.05f; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setTesting(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#05070F"))
        val d = resources.displayMetrics.density
        val w = width.toFloat()
        val h = height.toFloat()
        for (s in stars) {
            val alpha = 0.45f + 0.55f * (0.5f + 0.5f * sin(s[3] + t * 2f))
            starPaint.alpha = (alpha * 255).toInt()
            // Stars drift slowly downwards and wrap round while the animation runs.
            val y = ((s[1] + t * 0.01f * s[2]) % 1f) * h
            canvas.drawCircle(s[0] * w, y, s[2] * d, starPaint)
        }
    }
}
