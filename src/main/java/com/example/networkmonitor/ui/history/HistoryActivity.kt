/*
 * Lists speed-test and ping history from HistoryStore under two tabs that share one container.
 * showingPing picks the tab. Every listener that changes the tab or the stored data calls render.
 * render reloads the list from storage, recolours the tabs, toggles the empty label and adds one
 * TextView per record. A row's position serves as its index into HistoryStore for deleting and for
 * the ping detail dialog. This works because both use the order HistoryStore returns at that
 * moment.
 */
package com.example.networkmonitor.ui.history

import android.graphics.Color
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.example.networkmonitor.ui.BaseActivity
import com.example.networkmonitor.ui.view.PingCurveView
import com.example.networkmonitor.utils.HistoryStore
import com.example.networkmonitor.utils.t
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnono.networkmonitor.android.R

/**
 * 历史记录：测速与 PING 两个标签页，数据来自 HistoryStore（新记录在前）。
 * 长按删除单条，清空按钮清除当前标签页，点按 PING 记录查看延迟曲线详情。
 */
class HistoryActivity : BaseActivity() {

    /**
     * false means the speed tab; nothing here saves it, so a recreated activity starts on the
     * speed tab.
     */
    private var showingPing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        findViewById<TextView>(R.id.tvHistoryTitle).text = t("历史记录", "History")
        findViewById<TextView>(R.id.tabSpeed).text = t("测速", "Speed")
        findViewById<TextView>(R.id.tabPing).text = t("PING 监测", "Ping")
        findViewById<TextView>(R.id.btnClear).text = t("清空", "Clear")

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tabSpeed).setOnClickListener { showingPing = false; render() }
        findViewById<View>(R.id.tabPing).setOnClickListener { showingPing = true; render() }
        // The confirm lambda reads showingPing when Clear is tapped, so it empties whichever tab
        // is showing at that moment.
        findViewById<View>(R.id.btnClear).setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            MaterialAlertDialogBuilder(this, R.style.RoundedDialog)
                .setMessage(t("清空当前列表的全部记录？", "Clear all records in this list?"))
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("清空", "Clear")) { _, _ ->
                    if (showingPing) HistoryStore.clearPing(this) else HistoryStore.clearSpeed(this)
                    render()
                }
                .show()
        }
        // Draws the speed tab once at start-up; later redraws come only from the listeners.
        render()
    }

    private fun render() {
        // Selected tab text is blue and the idle tab is grey.
        val selected = Color.parseColor("#0A84FF")
        val idle = Color.parseColor("#8E8E93")
        findViewById<TextView>(R.id.tabSpeed).setTextColor(if (showingPing) idle else selected)
        findViewById<TextView>(R.id.tabPing).setTextColor(if (showingPing) selected else idle)

        val container = findViewById<LinearLayout>(R.id.historyContainer)
        // Removing the old rows first keeps each render from stacking a second copy of the list.
        container.removeAllViews()
        // Head and body of each row; for ping the body reads sent before lost, e.g. "IP1 <t1>
        // 20/1  <avg1>" for 20 probes sent and 1 lost.
        val rows: List<Pair<String, String>> = if (showingPing) {
            HistoryStore.loadPing(this).map { r ->
                "${HistoryStore.formatTime(r.ts)}  ${r.net}  ${r.device}" to
                    "IP1 ${r.t1}  ${r.sent1}/${r.lost1}  ${r.avg1}\nIP2 ${r.t2}  ${r.sent2}/${r.lost2}  ${r.avg2}"
            }
        } else {
            HistoryStore.loadSpeed(this).map { r ->
                "${HistoryStore.formatTime(r.ts)}  ${r.net} ${r.ssid}  ${r.device}" to
                    "DL ${r.dl}  UL ${r.ul} Mbps  ${t("延迟", "Delay")} ${r.ping} ms\n${r.server}"
            }
        }
        findViewById<TextView>(R.id.tvHistoryEmpty).apply {
            text = t("暂无记录", "No records")
            visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }

        // index is this row's position in the list just loaded, and it is passed straight to
        // HistoryStore.
        rows.forEachIndexed { index, (head, body) ->
            val row = TextView(this).apply {
                text = "$head\n$body"
                textSize = 13f
                setPadding(12, 18, 12, 18)
                // Deletes only this row and re-renders at once, so the rows below move up and get
                // new indexes before any further tap.
                setOnLongClickListener {
                    it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    if (showingPing) HistoryStore.deletePingAt(this@HistoryActivity, setOf(index))
                    else HistoryStore.deleteSpeedAt(this@HistoryActivity, setOf(index))
                    render()
                    true
                }
                // Only ping records have a detail view; speed rows react to long-press only.
                if (showingPing) setOnClickListener { showPingDetail(index) }
            }
            container.addView(row)
        }
    }

    /**
     * Reads the ping list again instead of reusing render's copy; getOrNull ends quietly if the
     * index is past the end. Every view lookup on the dialog is nullable, so a view missing from
     * the layout is skipped.
     */
    private fun showPingDetail(index: Int) {
        val r = HistoryStore.loadPing(this).getOrNull(index) ?: return
        val dialog = AppCompatDialog(this, R.style.Theme_NetworkMonitor)
        dialog.setContentView(R.layout.activity_ping_detail)
        dialog.findViewById<TextView>(R.id.tvDetailTime)?.text = HistoryStore.formatTime(r.ts)
        dialog.findViewById<TextView>(R.id.tvDetailDevice)?.text = r.device.ifBlank { "--" }
        dialog.findViewById<TextView>(R.id.tvDetailNet)?.text = r.net.ifBlank { r.ssid.ifBlank { "--" } }
        // A stored count of 0 shows as ∞, e.g. "Count ∞ · IP1 …", and 20 shows as "Count 20".
        dialog.findViewById<TextView>(R.id.tvDetailMeta)?.text =
            "${t("次数", "Count")} ${if (r.count > 0) r.count else "∞"} · IP1 ${r.t1} ${r.avg1} · IP2 ${r.t2} ${r.avg2}"
        val s1 = r.s1.orEmpty()
        val s2 = r.s2.orEmpty()
        val curve = dialog.findViewById<PingCurveView>(R.id.detailCurve)
        val noCurve = dialog.findViewById<TextView>(R.id.tvNoCurve)
        // Both sample lists may be null in a record, which orEmpty turns into empty; the curve is
        // hidden only when both are empty.
        if (s1.isEmpty() && s2.isEmpty()) {
            curve?.visibility = View.GONE
            noCurve?.text = t("该记录没有曲线数据", "No curve data for this record")
            noCurve?.visibility = View.VISIBLE
        } else {
            // Zoom 1.0 keeps the plain scale, and the record's timestamp is passed as the time of
            // the right edge.
            curve?.setData(s1, s2, 1.0, r.ts)
            noCurve?.visibility = View.GONE
        }
        dialog.findViewById<ImageButton>(R.id.btnBack)?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
