/*
 * Renders network-monitor state into JPEG images and saves them to the device's picture storage.
 * It can either draw an existing ScrollView's content or compose a fixed-width report of stacked
 * cards from a ScreenshotData. Both entry points do their View and Drawable work on the calling
 * thread, then hand the bitmaps to a new background thread. That thread saves them and posts the
 * resulting path or URI string back on the main looper, or null on failure. For the report, each
 * card's height comes first from a calc*H function so the canvas can be sized. Then the header and
 * cards are drawn top to bottom by matching draw*Content functions, so each calc and draw pair
 * must step through the same dp offsets.
 */
package com.example.networkmonitor.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextPaint
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.example.networkmonitor.ui.view.PingCurveView
import com.jalnono.networkmonitor.android.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object ScreenshotHelper {

    // ── 颜色 ─────────────────────────────────────────────────
    private val C_BLUE   = Color.parseColor("#0A84FF")
    private val C_GREEN  = Color.parseColor("#34C759")
    private val C_ORANGE = Color.parseColor("#FF9500")
    private val C_RED    = Color.parseColor("#E5342B")
    private val C_PRI    = Color.parseColor("#1C1C1E")
    private val C_SEC    = Color.parseColor("#6C6C70")
    private val C_BG     = Color.parseColor("#F2F2F7")
    /**
     * C_DIV colours the horizontal dividers; C_VDIV colours the vertical column separators in the
     * network detail card.
     */
    private val C_DIV    = 0x20787880
    private val C_VDIV   = 0x18787880

    // ── 布局（dp，运行时乘 density）─────────────────────────
    private const val CANVAS_W_DP = 360f
    /**
     * All layout values here are dp and become pixels through the dp lambda in renderSnapshot,
     * which multiplies by density times 3.
     */
    private const val HEADER_H    = 52f
    private const val PAD_SIDE    = 16f
    private const val PAD_CARD    = 14f
    private const val CARD_GAP    = 12f
    /**
     * Height of the curve bitmap made by renderCurveBitmap; calcCurveH writes the same 112 as a
     * literal, so the two go together.
     */
    private const val CURVE_H     = 112f

    // ─────────────────────────────────────────────────────────
    fun captureScrollView(context: Context, scrollView: ScrollView, onSaved: (String?) -> Unit) {
        // The live view is read and drawn here, on the calling (UI) thread; only saving runs on the
        // worker.
        val bitmap = try {
            // An unlaid-out scroll view has width 0, which makes createBitmap throw; the catch
            // turns that into a null bitmap, and onSaved then receives null.
            val w = scrollView.width
            val contentView = scrollView.getChildAt(0)
            // The child's measured height covers content scrolled out of view; the viewport height
            // is used only when there is no child or it measured 0.
            val h = if (contentView != null && contentView.measuredHeight > 0)
                contentView.measuredHeight
            else
                scrollView.height

            // At 4 bytes per pixel, content of 1080 × 5000 px needs 21,600,000 bytes.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // JPEG has no alpha channel, so the white fill gives transparent parts of the view a
            // defined colour.
            canvas.drawColor(Color.WHITE)
            // The child is drawn, not the scroll view, which would clip to its viewport.
            (contentView ?: scrollView).draw(canvas)
            bitmap
        } catch (e: Exception) { null }
        // Whether capture failed, saving returned null or saving threw, the callback is posted
        // exactly once on the main thread.
        Thread {
            try {
                val path = bitmap?.let { saveBitmap(context, it) }
                Handler(Looper.getMainLooper()).post { onSaved(path) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onSaved(null) }
            }
        }.start()
    }

    /**
     * Builds the logo and curve bitmaps on the calling thread, because that work creates Drawable
     * and View objects. It then renders and saves the report on a worker thread. Both helper
     * bitmaps are recycled after rendering, on success and on failure.
     */
    fun captureSnapshot(context: Context, data: ScreenshotData, onSaved: (String?) -> Unit) {
        // 用 VectorDrawable 渲染 WiFi logo，3x 分辨率
        val logoScale  = 3f
        // Matches dp(22) in renderSnapshot, so the logo is drawn 1:1; with density 2.75, 22 × 2.75
        // × 3 = 181.5, which rounds to 182 px in both places.
        val logoSizePx = (22f * context.resources.displayMetrics.density * logoScale).roundToInt()
        val logoBmp: Bitmap? = try {
            // A missing drawable or any exception leaves logoBmp null, and drawHeader then draws a
            // blue dot in its place.
            ContextCompat.getDrawable(context, R.drawable.baseline_wifi_24)?.let { d ->
                val tinted = d.also {
                    // SRC_IN keeps the icon's alpha shape and replaces its colour with C_PRI.
                    it.colorFilter = PorterDuffColorFilter(C_PRI, PorterDuff.Mode.SRC_IN)
                }
                val bmp = Bitmap.createBitmap(logoSizePx, logoSizePx, Bitmap.Config.ARGB_8888)
                tinted.setBounds(0, 0, logoSizePx, logoSizePx)
                tinted.draw(Canvas(bmp))
                bmp
            }
        } catch (e: Exception) { null }

        val curveBitmap = renderCurveBitmap(context, data, logoScale)

        Thread {
            try {
                val bmp = renderSnapshot(context, data, logoBmp, curveBitmap)
                val path = saveBitmap(context, bmp)
                // Recycling is safe at this point because renderSnapshot has already copied both
                // bitmaps into the output bitmap.
                logoBmp?.recycle()
                curveBitmap?.recycle()
                Handler(Looper.getMainLooper()).post { onSaved(path) }
            } catch (e: Exception) {
                e.printStackTrace()
                logoBmp?.recycle()
                curveBitmap?.recycle()
                Handler(Looper.getMainLooper()).post { onSaved(null) }
            }
        }.start()
    }

    // ── 渲染动画曲线图 ─────────────────────────────────────
    private fun renderCurveBitmap(context: Context, data: ScreenshotData, scale: Float): Bitmap? {
        // With no samples in either series there is no curve, and renderSnapshot then leaves out
        // the curve card and its gap.
        if (data.curveSamples1.isEmpty() && data.curveSamples2.isEmpty()) return null
        return try {
            // Uses the same density × 3 factor as renderSnapshot, so drawCurveContent can draw the
            // bitmap without scaling.
            val density = context.resources.displayMetrics.density * scale
            // The card's inner width is 360 − 2·16 − 2·14 = 300 dp, so the curve spans exactly the
            // space between the card paddings.
            val w = (300f * density).roundToInt()
            val h = (CURVE_H * density).roundToInt()
            PingCurveView(context).apply {
                renderScale = scale
                setData(data.curveSamples1, data.curveSamples2, 1.0, System.currentTimeMillis())
            }.let { view ->
                view.measure(
                    android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY)
                )
                // EXACTLY specs followed by layout give the detached view its size, so draw can
                // render it into the bitmap without a window.
                view.layout(0, 0, w, h)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                bmp
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ────────────────────────────────────────────────────────
    // 布局计算 + 渲染，scale = density * 3
    // ────────────────────────────────────────────────────────

    private fun renderSnapshot(ctx: Context, d: ScreenshotData, logoBmp: Bitmap?, curveBmp: Bitmap?): Bitmap {
        // With density 2.75 this gives 8.25 px per dp, so the 360 dp canvas is 2970 px wide.
        val scale = ctx.resources.displayMetrics.density * 3f
        // Each dp value is rounded to whole pixels. The calc and draw functions share this lambda,
        // so their summed offsets agree exactly. sp uses the same factor, so text ignores the
        // system font scale.
        val dp = { v: Float -> (v * scale).roundToInt().toFloat() }
        val sp = { v: Float -> (v * scale).roundToInt().toFloat() }

        val canvasW = dp(CANVAS_W_DP)
        val pad     = dp(PAD_SIDE)

        val headerH = dp(HEADER_H)
        // Every height is known before drawing because the bitmap must be created at its final
        // size.
        val cfgH    = calcConfigH(dp)
        val netH    = calcNetDetailH(dp)
        val cpeH    = if (d.cpeData != null) calcCpeH(dp) else 0f
        val stH     = calcStatusH(d, dp)
        val ipH     = calcPingH(dp)
        val curveH  = if (curveBmp != null) calcCurveH(dp) else 0f
        val gap     = dp(CARD_GAP)

        // Worked at scale 3 with no router data, no curve and no outages: 48 + 156 + 423 + 36 +
        // 345 + 36 + 240 + 36 + 372 + 36 + 372 + 48 = 2148 px. The terms must follow the same
        // conditions as the card calls below.
        val canvasH = pad + headerH +
                cfgH + gap + netH + gap +
                (if (d.cpeData != null) cpeH + gap else 0f) +
                stH + gap + ipH + gap + ipH +
                (if (curveBmp != null) gap + curveH else 0f) +
                pad

        val bitmap = Bitmap.createBitmap(canvasW.toInt(), canvasH.toInt(), Bitmap.Config.ARGB_8888)
        val cv = Canvas(bitmap)

        // The header paints its own white band; the grey background then fills only from headerH
        // down.
        drawHeader(cv, d, logoBmp, canvasW, headerH, dp, sp)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C_BG }
        cv.drawRect(0f, headerH, canvasW, canvasH, bgPaint)

        val cL = pad
        val cR = canvasW - pad
        // y is captured by card() and advanced after each card, so card order here fixes the
        // vertical order.
        var y  = headerH + pad
        val r  = dp(16f)

        // Draws the white rounded background, passes the card's top to the content lambda, then
        // moves y past the card plus one gap.
        fun card(h: Float, content: (Float) -> Unit) {
            drawCardBg(cv, cL, y, cR, y + h, r)
            content(y)
            y += h + gap
        }

        card(cfgH)   { top -> drawConfigContent(cv, d, cL, cR, top, dp, sp) }
        card(netH)   { top -> drawNetDetailContent(cv, d, cL, cR, top, dp, sp) }
        if (d.cpeData != null) card(cpeH) { top -> drawCpeContent(cv, d, cL, cR, top, dp, sp) }
        card(stH)    { top -> drawStatusContent(cv, d, cL, cR, top, dp, sp) }
        card(ipH)    { top -> drawPingContent(cv, d, true, cL, cR, top, dp, sp) }
        card(ipH)    { top -> drawPingContent(cv, d, false, cL, cR, top, dp, sp) }
        if (curveBmp != null) card(curveH) { top -> drawCurveContent(cv, d, curveBmp, cL, cR, top, dp, sp) }

        y -= gap
        return bitmap
    }

    // ── Header ───────────────────────────────────────────────
    private fun drawHeader(cv: Canvas, d: ScreenshotData, logoBmp: Bitmap?, w: Float, h: Float, dp: (Float)->Float, sp: (Float)->Float) {
        cv.drawRect(0f, 0f, w, h, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })

        val pad   = dp(PAD_SIDE)
        val midY  = h / 2f
        // Same 22 dp that sized logoBmp, so the bitmap is drawn at its natural size and centred on
        // midY.
        val icon  = dp(22f)   // VectorDrawable 实际显示大小 22dp

        // Logo
        val logoRight = pad + icon
        if (logoBmp != null) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            cv.drawBitmap(logoBmp, pad, midY - icon / 2f, p)
        } else {
            drawDot(cv, C_BLUE, pad + icon / 2f, midY, icon / 2f)
        }

        // 标题
        cv.drawText("Network Monitor", logoRight + dp(8f),
            midY + sp(15f) * 0.36f, boldText(sp(15f), C_PRI))

        // 时间
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = C_SEC; textSize = sp(11f); typeface = Typeface.MONOSPACE; textAlign = Paint.Align.RIGHT
        }
        cv.drawText(timeStr, w - pad, midY + sp(11f) * 0.36f, tp)
    }

    // ── 卡片通用 ─────────────────────────────────────────────
    private fun drawCardBg(cv: Canvas, l: Float, t: Float, r: Float, b: Float, radius: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        cv.drawRoundRect(l, t, r, b, radius, radius, p)
    }

    // ── 配置卡 ───────────────────────────────────────────────
    private fun calcConfigH(dp: (Float)->Float): Float {
        // padding + (标题22 + gap8) + divider1 + gap10 + row1(20) + gap6 + row2(20) + gap6 + row3(20) + gap14
        return dp(PAD_CARD) + dp(22f) + dp(8f) + dp(1f) + dp(10f) + dp(20f) + dp(6f) + dp(20f) + dp(6f) + dp(20f) + dp(PAD_CARD)
    }

    /**
     * Steps y through exactly the offsets calcConfigH sums: title row, 8 dp gap, divider, 10 dp
     * gap, then three 20 dp rows with 6 dp gaps. Each text baseline sits at 72% of its row height.
     */
    private fun drawConfigContent(cv: Canvas, d: ScreenshotData, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val p    = dp(PAD_CARD)
        val lTX  = cL + p
        val rTX  = cR - p
        var y    = top + p

        // 标题
        val dotSize = dp(11f)
        drawDot(cv, C_PRI, lTX + dotSize / 2f, y + dp(22f) / 2f, dotSize / 3f)
        cv.drawText(if (d.isEnglish) "MONITOR CONFIG" else "监测配置",
            lTX + dotSize + dp(5f), y + dp(22f) * 0.72f, boldText(sp(14f), C_PRI))
        y += dp(22f)
        y += dp(8f)
        drawDivider(cv, cL, cR, y)
        y += dp(10f)

        // Row 1: 设备名 | N次
        val pingStr = if (d.pingCount == "0") (if (d.isEnglish) "∞ pings" else "无限次") else (if (d.isEnglish) "${d.pingCount} pings" else "${d.pingCount} 次")

        // A pingCount of "0" is shown as unlimited ("∞ pings"); any other string is printed with a
        // pings or 次 suffix. A blank device name shows "--".
        cv.drawText(d.deviceName.ifBlank { "--" }, lTX, y + dp(20f) * 0.72f, secText(sp(12f)))
        cv.drawText(pingStr, rTX, y + dp(20f) * 0.72f,
            secText(sp(12f)).also { it.textAlign = Paint.Align.RIGHT })
        y += dp(20f) + dp(6f)

        // Row 2: 圆点 + 当前连接的网络
        val ssidStr = d.netEnvText.replace("当前已连接: ", "").replace("Connected: ", "").replace("当前已连接:", "").replace("Connected:", "").trim()
        val dotSz = dp(7f)
        val rowCy = y + dp(20f) / 2f
        drawDot(cv, C_BLUE, lTX + dotSz / 2f, rowCy, dotSz / 2f)
        // ssidStr has the connection prefix removed in either language. Spaced forms go first, so
        // "Connected: HomeNet" becomes "HomeNet". The unspaced forms only catch text with no space
        // after the colon.
        cv.drawText(ssidStr, lTX + dotSz + dp(5f), y + dp(20f) * 0.72f, boldText(sp(12f), C_BLUE))
        y += dp(20f) + dp(6f)

        // Row 3: IP1 dot | IP2 dot
        val ipY = y + dp(20f) * 0.72f
        val ipDotSz = dp(9f)
        val ipDotR  = ipDotSz / 3f
        drawDot(cv, C_SEC, lTX + ipDotSz / 2f, y + dp(20f) / 2f, ipDotR)
        cv.drawText(d.ip1.ifBlank { "--" }, lTX + ipDotSz + dp(3f), ipY, secText(sp(12f)))
        val ip2Text = d.ip2.ifBlank { "--" }
        val ip2Width = secText(sp(12f)).measureText(ip2Text)
        // ip2 is right-aligned, so its dot is placed by measuring the text and stepping left past
        // it, the dot width and 3 dp. This mirrors ip1's dot-then-text spacing on the left.
        val ip2DotX = rTX - ip2Width - ipDotSz - dp(3f)
        drawDot(cv, C_SEC, ip2DotX, y + dp(20f) / 2f, ipDotR)
        cv.drawText(ip2Text, rTX, ipY,
            secText(sp(12f)).also { it.textAlign = Paint.Align.RIGHT })
    }

    // ── 网络详情卡 ───────────────────────────────────────────
    private fun calcNetDetailH(dp: (Float)->Float): Float {
        // padding + 标题(22) + gap10 + divider + gap10 + 参数行(44) + padding
        return dp(PAD_CARD) + dp(22f) + dp(10f) + dp(1f) + dp(10f) + dp(44f) + dp(PAD_CARD)
    }

    private fun drawNetDetailContent(cv: Canvas, d: ScreenshotData, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val p   = dp(PAD_CARD)
        val lTX = cL + p
        val rTX = cR - p
        var y   = top + p

        // 标题行：SSID ... Badge
        val ssid = d.netSsid.replace("\u200B", "").ifBlank { "--" }
        // ssid above has zero-width spaces removed before the blank check, so a value made only of
        // them shows "--".
        if (d.netBadge.isNotBlank()) {
            val badgePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = sp(9f)
            }
            // The badge is its text width plus 5 dp of padding on each side. maxSsidW then keeps
            // the ellipsized title 6 dp clear of the badge.
            val badgeW = badgePaint.measureText(d.netBadge) + dp(10f)
            val badgeH = dp(16f)
            val badgeL = rTX - badgeW
            val badgeT = y + (dp(22f) - badgeH) / 2f
            val badgeR = rTX
            val radius = dp(4f)
            cv.drawRoundRect(badgeL, badgeT, badgeR, badgeT + badgeH, radius, radius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C_BLUE })
            cv.drawText(d.netBadge, badgeL + dp(5f), badgeT + badgeH * 0.72f, badgePaint)
            val maxSsidW = badgeL - lTX - dp(6f)
            cv.drawText(ellipsize(ssid, boldText(sp(14f), C_PRI), maxSsidW),
                lTX, y + dp(22f) * 0.72f, boldText(sp(14f), C_PRI))
        } else {
            cv.drawText(ellipsize(ssid, boldText(sp(14f), C_PRI), rTX - lTX),
                lTX, y + dp(22f) * 0.72f, boldText(sp(14f), C_PRI))
        }
        y += dp(22f)
        y += dp(10f)
        drawDivider(cv, cL, cR, y)
        y += dp(10f)

        // 参数格（4列等宽）
        val colW = (cR - cL) / 4f
        // The four columns split the full card width, ignoring card padding. A missing netParams
        // entry leaves its column empty, because drawNetParam returns on null.
        for (i in 0 until 4) {
            val colX = cL + colW * i
            val isFirst = i == 0
            drawNetParam(cv, d.netParams.getOrNull(i), colX, y, colW, isFirst, dp, sp)
            // Separators go only between columns, so three are drawn, each inset 8 dp from the top
            // and bottom of the 44 dp row.
            if (i < 3) {
                val lineX = cL + colW * (i + 1)
                cv.drawLine(lineX, y + dp(8f), lineX, y + dp(44f) - dp(8f),
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C_VDIV; strokeWidth = dp(0.5f) })
            }
        }
    }

    /**
     * The pair is read as value first, then label. Only the first column (isBlue) gets a blue bold
     * value. The value baseline is 8 dp plus one text size below the row top; the label baseline
     * is 8 dp above the row bottom.
     */
    private fun drawNetParam(cv: Canvas, param: Pair<String, String>?, colX: Float, y: Float, colW: Float, isBlue: Boolean, dp: (Float)->Float, sp: (Float)->Float) {
        val (value, label) = param ?: return
        val cx = colX + colW / 2f

        val vp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isBlue) C_BLUE else C_PRI
            textSize = sp(12f)
            typeface = if (isBlue) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        cv.drawText(ellipsize(value, vp, colW - dp(8f)), cx, y + dp(8f) + sp(12f), vp)

        val lp = secText(sp(9f)).also { it.textAlign = Paint.Align.CENTER }
        cv.drawText(label, cx, y + dp(44f) - dp(8f), lp)
    }

    // ── 路由器状态卡 ─────────────────────────────────────────
    private fun calcCpeH(dp: (Float)->Float): Float {
        // padding + 标题行(20) + gap8 + 行1(44) + gap10 + 行2(44) + gap10 + 行3(44) + padding
        return dp(PAD_CARD) + dp(20f) + dp(8f) + dp(44f) + dp(10f) + dp(44f) + dp(10f) + dp(44f) + dp(PAD_CARD)
    }

    /**
     * Returns without drawing when cpeData is null. Each divider sits on a row boundary and takes
     * no height, which is why calcCpeH counts only the 10 dp gaps.
     */
    private fun drawCpeContent(cv: Canvas, d: ScreenshotData, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val cpe = d.cpeData ?: return
        val p   = dp(PAD_CARD)
        val lTX = cL + p
        var y   = top + p

        // 标题
        val dotSize = dp(11f)
        drawDot(cv, C_PRI, lTX + dotSize / 2f, y + dp(20f) / 2f, dotSize / 3f)
        cv.drawText(if (d.isEnglish) "ROUTER STATUS" else "路由器状态",
            lTX + dotSize + dp(5f), y + dp(20f) * 0.72f, boldText(sp(12f), C_PRI))
        y += dp(20f) + dp(8f)

        // Three columns across the full card width; in each row only the first cell's value is
        // blue and bold.
        val colW = (cR - cL) / 3f

        // 行1: 机型 | 固件 | 运行时间
        drawCpeCell(cv, cpe.model, if (d.isEnglish) "Model" else "机型", cL, y, colW, true, dp, sp)
        drawCpeCell(cv, cpe.firmware, if (d.isEnglish) "FW" else "固件", cL + colW, y, colW, false, dp, sp)
        drawCpeCell(cv, cpe.uptime, if (d.isEnglish) "Uptime" else "运行时间", cL + colW * 2f, y, colW, false, dp, sp)
        y += dp(44f)
        drawDivider(cv, cL, cR, y)
        y += dp(10f)

        // 行2: 网络类型 | WAN IP | PCI
        drawCpeCell(cv, cpe.netType, if (d.isEnglish) "Net Type" else "网络类型", cL, y, colW, true, dp, sp)
        drawCpeCell(cv, cpe.wanIp, "WAN IP", cL + colW, y, colW, false, dp, sp)
        drawCpeCell(cv, cpe.pci, "PCI", cL + colW * 2f, y, colW, false, dp, sp)
        y += dp(44f)
        drawDivider(cv, cL, cR, y)
        y += dp(10f)

        // 行3: 频段 | RSRP | SINR
        drawCpeCell(cv, cpe.band, if (d.isEnglish) "Band" else "频段", cL, y, colW, true, dp, sp)
        drawCpeCell(cv, cpe.rsrp, "RSRP", cL + colW, y, colW, false, dp, sp)
        drawCpeCell(cv, cpe.sinr, "SINR", cL + colW * 2f, y, colW, false, dp, sp)
    }

    /**
     * Same layout as drawNetParam, except the value baseline starts 10 dp below the row top
     * instead of 8 dp.
     */
    private fun drawCpeCell(cv: Canvas, value: String, label: String, cellX: Float, y: Float, colW: Float, valBold: Boolean, dp: (Float)->Float, sp: (Float)->Float) {
        val cx = cellX + colW / 2f
        val vp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (valBold) C_BLUE else C_PRI
            textSize = sp(12f)
            typeface = if (valBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        cv.drawText(ellipsize(value, vp, colW - dp(8f)), cx, y + dp(10f) + sp(12f), vp)
        val lp = secText(sp(9f)).also { it.textAlign = Paint.Align.CENTER }
        cv.drawText(label, cx, y + dp(44f) - dp(8f), lp)
    }

    // ── 标签页状态卡 ─────────────────────────────────────────
    private fun calcStatusH(d: ScreenshotData, dp: (Float)->Float): Float {
        // padding*2 + 状态行(22) + (4 + 18 有断网时) + (4 + 16 有最近断网时)
        val hasIssues   = d.outageCount > 0
        val hasLastDead = d.lastDeadText != null
        // With both extra rows, contentH is 28 + 22 + 22 + 20 = 92 dp, above the 80 dp minimum;
        // with neither it is 50 dp, or 72 dp with outages only, and maxOf raises both of these to
        // 80.
        val contentH = dp(PAD_CARD) * 2f + dp(22f) +
                (if (hasIssues)   dp(4f) + dp(18f) else 0f) +
                (if (hasLastDead) dp(4f) + dp(16f) else 0f)
        // 最小高，防止内容少时卡片太矮
        val minH = dp(PAD_CARD) * 2f + dp(52f)
        return maxOf(contentH, minH)
    }

    /**
     * The outage and last-outage rows are indented past the status dot so they line up under the
     * status text. They take space only when calcStatusH counted them.
     */
    private fun drawStatusContent(cv: Canvas, d: ScreenshotData, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val p   = dp(PAD_CARD)
        val lTX = cL + p
        val rTX = cR - p
        var y   = top + p

        // 第一行：状态圆点 + 状态文字
        val dotSize = dp(14f)
        val dotR = dotSize / 2f
        drawDot(cv, d.statusColor, lTX + dotR, y + dp(22f) / 2f, dotR)
        cv.drawText(d.statusText,
            lTX + dotSize + dp(5f), y + dp(22f) * 0.72f,
            boldText(sp(13f), d.statusColor))
        y += dp(22f)

        // 第二行：断网次数（左）
        if (d.outageCount > 0) {
            // Only a positive outage count adds this row, matching hasIssues in calcStatusH.
            y += dp(4f)
            val issueText = if (d.isEnglish) "Outages ${d.outageCount}" else "断网 ${d.outageCount} 次"
            cv.drawText(issueText,
                lTX + dotSize + dp(5f), y + dp(18f) * 0.72f,
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = C_RED; textSize = sp(11f) })
            y += dp(18f)
        }

        // 第三行：最近断网（左）
        if (d.lastDeadText != null) {
            y += dp(4f)
            cv.drawText(d.lastDeadText,
                lTX + dotSize + dp(5f), y + dp(16f) * 0.72f,
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = C_RED; textSize = sp(10f); typeface = Typeface.MONOSPACE
                })
        }

        // 右侧计时器（第一行右对齐）
        val timerY = top + p + dp(22f) * 0.72f
        // The timer baseline is computed from top rather than y, so it stays on the first row
        // however many extra rows were drawn.
        cv.drawText(d.timerText, rTX, timerY,
            secText(sp(11f)).also { it.textAlign = Paint.Align.RIGHT })
    }

    // ── Ping 卡 ──────────────────────────────────────────────
    private fun calcPingH(dp: (Float)->Float): Float {
        // padding + 标题(22) + gap8 + 统计格(44) + gap6 + 响应行(16) + padding
        return dp(PAD_CARD) + dp(22f) + dp(8f) + dp(44f) + dp(6f) + dp(16f) + dp(PAD_CARD)
    }

    /**
     * isIp1 picks which target's label and statistics fill the card, so the same code draws both
     * ping cards.
     */
    private fun drawPingContent(cv: Canvas, d: ScreenshotData, isIp1: Boolean, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val p   = dp(PAD_CARD)
        val lTX = cL + p
        val rTX = cR - p
        var y   = top + p

        val label = if (isIp1) d.ip1Label else d.ip2Label
        val sent  = if (isIp1) d.ip1Sent else d.ip2Sent
        val lost  = if (isIp1) d.ip1Lost else d.ip2Lost
        val loss  = if (isIp1) d.ip1LossRate else d.ip2LossRate
        val min   = if (isIp1) d.ip1Min else d.ip2Min
        val max   = if (isIp1) d.ip1Max else d.ip2Max
        val ave   = if (isIp1) d.ip1Ave else d.ip2Ave

        // 标题（圆点 + 标签名）
        val dotSize = dp(10f)
        drawDot(cv, C_PRI, lTX + dotSize / 2f, y + dp(22f) / 2f, dotSize / 3f)
        cv.drawText(label, lTX + dotSize + dp(4f), y + dp(22f) * 0.72f, boldText(sp(12f), C_PRI))
        y += dp(22f)
        y += dp(8f)

        // 统计格（无边框，纯分列）
        val statColor = when {
            // Checked in order: no pings sent is always grey whatever the loss. Then loss above 5
            // is red and above 1 is orange. For example, 5.0 exactly is orange and 3.2 is orange,
            // while 0.8 is green.
            sent == 0   -> Color.parseColor("#8E8E93")
            loss > 5.0  -> C_RED
            loss > 1.0  -> C_ORANGE
            else        -> C_GREEN
        }
        val colW = (cR - cL) / 3f
        drawStatCell(cv, "$sent", if (d.isEnglish) "Sent" else "已发送", cL, y, colW, statColor, dp, sp)
        drawStatCell(cv, "$lost", if (d.isEnglish) "Lost" else "丢包数", cL + colW, y, colW, statColor, dp, sp)
        // String.format uses the default locale, so 12.34 shows as "12.3%" or, in a comma-decimal
        // locale, "12,3%".
        drawStatCell(cv, "%.1f%%".format(loss), if (d.isEnglish) "Loss %" else "丢包率", cL + colW * 2f, y, colW, statColor, dp, sp)
        y += dp(44f)
        y += dp(6f)

        // 响应时间行
        val timeStr = (if (d.isEnglish) "Resp" else "响应") +
                ": Min:${"%.1f".format(min)} Max:${"%.1f".format(max)} Ave:${"%.1f".format(ave)} ms"
        // The response-time line is right-aligned in monospace and uses the same colour as the
        // statistics above it.
        cv.drawText(timeStr, rTX, y + dp(16f) * 0.72f,
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = statColor; textSize = sp(10f); typeface = Typeface.MONOSPACE; textAlign = Paint.Align.RIGHT
            })
    }

    /**
     * The value baseline sits 4 dp plus one 17-unit text size below the cell top; the label
     * baseline sits 8 dp above the 44 dp bottom.
     */
    private fun drawStatCell(cv: Canvas, value: String, label: String, cellX: Float, y: Float, colW: Float, color: Int, dp: (Float)->Float, sp: (Float)->Float) {
        val cx = cellX + colW / 2f
        val vp = boldText(sp(17f), color).also { it.textAlign = Paint.Align.CENTER }
        cv.drawText(value, cx, y + dp(4f) + sp(17f), vp)
        val lp = secText(sp(10f)).also { it.textAlign = Paint.Align.CENTER }
        cv.drawText(label, cx, y + dp(44f) - dp(8f), lp)
    }

    // ────────────────────────────────────────────────────────
    // 动画曲线卡
    // ────────────────────────────────────────────────────────
    private fun calcCurveH(dp: (Float)->Float): Float {
        // padding(14) + 标题(16) + gap(8) + curve(112) + padding(14)
        return dp(PAD_CARD) + dp(16f) + dp(8f) + dp(112f) + dp(PAD_CARD)
    }

    /**
     * y starts as the title baseline; the curve bitmap is then drawn 8 dp below that baseline, at
     * its native size.
     */
    private fun drawCurveContent(cv: Canvas, d: ScreenshotData, curveBmp: Bitmap, cL: Float, cR: Float, top: Float, dp: (Float)->Float, sp: (Float)->Float) {
        val p   = dp(PAD_CARD)
        val lTX = cL + p
        val rTX = cR - p
        var y   = top + p + sp(11f)

        // 标题 + 图例（右对齐）
        cv.drawText(if (d.isEnglish) "Live Latency" else "实时延迟", lTX, y,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C_PRI; textSize = sp(12f); typeface = Typeface.DEFAULT_BOLD })

        // lx moves leftward from the right padding edge, so each legend drawn is placed to the
        // left of the previous one.
        var lx = rTX
        val legPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(10f) }
        val legBar   = Paint(Paint.ANTI_ALIAS_FLAG)

        fun drawLabel(label: String, color: Int, cur: Double?) {
            // A missing or negative latest sample shows "--" in red; otherwise the value is
            // rounded, so 23.6 becomes "24 ms".
            val txt = if (cur == null || cur < 0) "--" else "${cur.roundToInt()} ms"
            legPaint.color = if (cur == null || cur < 0) C_RED else color
            legPaint.typeface = Typeface.DEFAULT_BOLD
            // Per legend, right to left: value, 4 dp, label, 4 dp, a 10 dp colour bar, then 10 dp
            // of space before the next legend.
            val tw = legPaint.measureText(txt); lx -= tw
            cv.drawText(txt, lx, y, legPaint)
            lx -= dp(4f)
            legPaint.color = C_SEC
            legPaint.typeface = Typeface.DEFAULT
            val lw = legPaint.measureText(label); lx -= lw
            cv.drawText(label, lx, y, legPaint)
            lx -= dp(4f)
            legBar.color = color
            lx -= dp(10f)
            // The bar is 3 dp tall, with its top 4 units above the text baseline.
            cv.drawRect(lx, y - sp(4f), lx + dp(10f), y - sp(4f) + dp(3f), legBar)
            lx -= dp(10f)
        }
        // IP2 is drawn first so it ends up rightmost, with IP1 to its left.
        drawLabel("IP2", C_GREEN, d.curveSamples2.lastOrNull())
        drawLabel("IP1", C_BLUE,  d.curveSamples1.lastOrNull())

        y += dp(8f)
        // A null paint is enough because the bitmap was rendered at this canvas's scale and needs
        // no filtering.
        cv.drawBitmap(curveBmp, lTX, y, null)
    }

    // ── 工具 ─────────────────────────────────────────────────
    private fun drawDot(cv: Canvas, color: Int, cx: Float, cy: Float, r: Float) {
        cv.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    private fun drawDivider(cv: Canvas, x1: Float, x2: Float, y: Float) {
        // strokeWidth 1f is one pixel, not scaled through dp, so dividers get thinner relative to
        // content as density grows.
        cv.drawLine(x1, y, x2, y,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C_DIV; strokeWidth = 1f })
    }

    /**
     * Each call returns a new paint, so callers can change textAlign through also without
     * affecting other text.
     */
    private fun boldText(sizePx: Float, color: Int): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }

    private fun secText(sizePx: Float): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = C_SEC; textSize = sizePx }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops one character at a time from the
     * end, measuring each time, until text plus "…" fits. If nothing fits, only "…" is returned,
     * even when that alone is wider than maxW.
     */
    private fun ellipsize(text: String, paint: TextPaint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        var e = text.length
        while (e > 0 && paint.measureText(text.substring(0, e) + "…") > maxW) e--
        return text.substring(0, e) + "…"
    }

    // ── 保存 ─────────────────────────────────────────────────
    private fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        // The name has one-second resolution, so two saves within the same second ask for the same
        // filename.
        val ts       = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val filename = "NetworkMonitor_$ts.jpg"
        // From Android 10 (Q) the image goes through MediaStore into Pictures/NetworkMonitor and
        // the content URI string is returned. Older versions write to the app's own external
        // pictures directory and return the file's absolute path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NetworkMonitor")
            }
            // If MediaStore refuses the insert, nothing is written and null is returned.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return null
            context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            uri.toString()
        } else {
            val dir  = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "NetworkMonitor")
            dir.mkdirs()
            val file = File(dir, filename)
            // Saved as JPEG at quality 95; the stream is closed by use even if compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            file.absolutePath
        }
    }
}
