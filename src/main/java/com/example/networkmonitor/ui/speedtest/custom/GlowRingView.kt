/*
 * Draws a rotating glow made of two concentric SweepGradient circles: a heavily blurred filled
 * halo and a thinner stroked ring. Both are rotated by rotationAngle, which a repeating
 * ValueAnimator sweeps from 0 to 360 degrees. startAnim sets the color, shows the view and creates
 * the animator once. updateSpeed recolors the ring and shortens each turn, and stopAnim cancels
 * the animator and hides the view. onDraw rebuilds both shaders on every frame from the current
 * color and theme.
 */
package com.example.networkmonitor.ui.speedtest.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.ColorUtils

/**
 * Rotating glow ring drawn with SweepGradients.
 * Uses blue (#0A84FF) or green (#32D74B) depending on whether an upload is running.
 */
class GlowRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The setter redraws, so a theme change appears at once even when the animator is not running.
     */
    var spaceTheme: Boolean = false
        set(value) { field = value; invalidate() }

    /**
     * In space theme this color is ignored in favor of white.
     */
    private var glowColor = Color.parseColor("#0A84FF")
    
    /**
     * The large blur radius spreads the filled disc into a soft halo that reaches past its edge.
     */
    private val paintBaseBlur = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        maskFilter = BlurMaskFilter(60f, BlurMaskFilter.Blur.NORMAL)
    }

    /**
     * A thick stroke for the inner ring; the small blur only softens its edges.
     */
    private val paintSweepRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 24f
        strokeCap = Paint.Cap.ROUND
        maskFilter = BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL)
    }

    private var rotationAngle = 0f
    private var animator: ValueAnimator? = null

    init {
        // BlurMaskFilter needs a software layer to be rendered
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun startAnim(isUpload: Boolean) {
        glowColor = if (isUpload) Color.parseColor("#32D74B") else Color.parseColor("#0A84FF")
        visibility = VISIBLE

        // A repeated call only recolors. The running animator is kept, so the rotation does not
        // jump back to 0.
        if (animator?.isRunning == true) return

        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 3000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { rotationAngle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stopAnim() {
        // The cancelled animator stays referenced but is no longer running, so the next startAnim
        // builds a new one.
        animator?.cancel()
        visibility = INVISIBLE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        
        // The alphas below are fractions of 255. For example, 0.95 gives 242 for the peak, and
        // 0.85 gives 216 in space theme.
        val ringColor = if (spaceTheme) Color.WHITE else glowColor
        // Alpha 0 at both ends of each gradient makes the sweep fade out where it wraps around.
        val startColor = ColorUtils.setAlphaComponent(ringColor, 0)
        val midColor = ColorUtils.setAlphaComponent(ringColor, (255 * (if (spaceTheme) 0.40 else 0.45)).toInt())
        val fadeColor = ColorUtils.setAlphaComponent(ringColor, (255 * (if (spaceTheme) 0.30 else 0.35)).toInt())
        val peakColor = ColorUtils.setAlphaComponent(ringColor, (255 * (if (spaceTheme) 0.85 else 0.95)).toInt())
        val basePeakColor = ColorUtils.setAlphaComponent(ringColor, (255 * (if (spaceTheme) 0.18 else 0.25)).toInt())

        // 1. Draw huge soft volumetric base glow (blurred 60px) with subtle structure
        paintBaseBlur.shader = SweepGradient(cx, cy,
            intArrayOf(startColor, basePeakColor, fadeColor, startColor),
            null)
        canvas.save()
        // Rotating about the center makes the brighter part of the gradient orbit the view.
        canvas.rotate(rotationAngle, cx, cy)
        // The radius scales only with half the width. A 400 px wide view gets a 160 px halo,
        // whatever its height.
        canvas.drawCircle(cx, cy, 0.8f * cx, paintBaseBlur)
        canvas.restore()

        // 2. Draw rotating track sweep ring
        paintSweepRing.shader = SweepGradient(cx, cy,
            intArrayOf(startColor, midColor, peakColor, startColor),
            floatArrayOf(0f, 0.5f, 0.95f, 1f))
        
        // The stops put the peak at 95% of the turn, just before the transparent end. This gives a
        // bright leading head with a tail that fades behind it.
        canvas.save()
        canvas.rotate(rotationAngle, cx, cy)
        // At 0.48 of half the width, the ring sits well inside the halo.
        canvas.drawCircle(cx, cy, 0.48f * cx, paintSweepRing)
        canvas.restore()
    }

    /**
     * Before the first startAnim the animator is null, so only the color changes. Negative speeds
     * clamp to 0 and keep the 3000 ms turn.
     */
    fun updateSpeed(speed: Double, isUpload: Boolean) {
        glowColor = if (isUpload) Color.parseColor("#32D74B") else Color.parseColor("#0A84FF")
        // One turn takes 3000 ms at rest and quickens to 1000 ms at 1000 Mbps and above.
        animator?.duration = 3000L - (speed.coerceIn(0.0, 1000.0) * 2).toLong()
        invalidate()
    }
}
