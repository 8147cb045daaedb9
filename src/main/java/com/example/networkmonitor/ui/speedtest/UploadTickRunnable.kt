/*
 * Plays one step of a scripted upload readout. Each run adds tickMs to the shared elapsed counter,
 * blends between two entries of ulFrames, and sends the speed to the upload text and both custom
 * views. The LongRef and IntRef hold the progress between posts, so every rescheduled run
 * continues where the last one stopped. After the final frame it records the result, ends the demo
 * and stops posting.
 */
package com.example.networkmonitor.ui.speedtest

import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

// Advances the demo upload animation by one tick and reschedules itself until every keyframe has been shown.
class UploadTickRunnable(
    private val activity: SpeedTestActivity,
    private val ulElapsed: Ref.LongRef,
    private val tickMs: Long,
    private val keyframeDurationMs: Long,
    private val ulFrameIdx: Ref.IntRef,
    private val ulFrames: DoubleArray
) : Runnable {
    override fun run() {
        // Clearing the flag elsewhere ends the chain, because returning here skips the repost at
        // the bottom.
        if (!activity.isDemoRunning) return
        ulElapsed.element += tickMs
        // t is the share of the current keyframe that has elapsed, capped at 1. For example, with
        // tickMs 50 and keyframeDurationMs 500, three ticks give t = 150 / 500 = 0.3.
        val t = (ulElapsed.element.toDouble() / keyframeDurationMs).coerceIn(0.0, 1.0)
        // The first keyframe ramps up from 0.0.
        val prev = if (ulFrameIdx.element == 0) 0.0 else ulFrames[ulFrameIdx.element - 1]
        val next = ulFrames[ulFrameIdx.element]
        // Linear interpolation between the previous and current keyframe
        val speed = prev + (next - prev) * t
        activity.tvUpload.text = SpeedTestActivity.formatSpeed(speed)
        activity.waterFillView.updateSpeed(speed, true)
        activity.glowRingView.updateSpeed(speed, true)
        // On the tick that completes a keyframe, t was 1, so the value shown equals the keyframe
        // exactly before the index moves on.
        if (ulElapsed.element >= keyframeDurationMs) {
            ulElapsed.element = 0L
            ulFrameIdx.element++
            if (ulFrameIdx.element >= ulFrames.size) {
                // The result is read back from the text view, so it stores the formatted final
                // speed.
                SpeedTestActivity.lastUploadResult = activity.tvUpload.text.toString()
                SpeedTestActivity.hasTested = true
                activity.isDemoRunning = false
                activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                activity.updateTestUIState(false)
                activity.waterFillView.reset()
                activity.glowRingView.stopAnim()
                activity.glowRingView.visibility = android.view.View.INVISIBLE
                activity.syncWidget()
                return
            }
        }
        activity.demoHandler.postDelayed(this, tickMs)
    }
}
