/*
 * Launches MainActivity under Robolectric with native graphics, so drawing produces real pixels.
 * It runs the main looper for a set time, then draws the activity window and any showing dialog
 * onto one bitmap saved as target/screen.png. Finally it prints the visible texts of each window
 * in tree order.
 */
package com.example.networkmonitor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.networkmonitor.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric (README: scripts/start.sh): launches the manifest's launcher,
 * lets the main looper run, saves the screen as target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // netmon.run.seconds sets how much looper time passes, 3 s when unset, so timers and
        // posted work run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(System.getProperty("netmon.run.seconds", "3").toLong()))
        // A dialog counts only while it is showing. The activity window comes first, so it sets
        // the bitmap's size and is drawn beneath the dialog.
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        val screen = roots.first()
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (root in roots) {
            val loc = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            // A dialog's window is centred on the screen, as the window manager places it.
            if (root !== screen) canvas.translate((screen.width - root.width) / 2f, (screen.height - root.height) / 2f)
            else canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screen.png")
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${out.absolutePath}")
        println("Texts on screen:")
        roots.forEach { printTexts(it) }
    }

    private fun printTexts(v: View) {
        // A hidden view hides its whole subtree. Line breaks become " / " so each text stays on
        // one printed line.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace("\n", " / "))
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
