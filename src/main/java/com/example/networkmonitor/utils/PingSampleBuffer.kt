/*
 * Keeps ping results in two views under one lock: a sliding window of the latest raw values, where
 * null marks a failed probe, and a bucketed series. Whenever the bucket count passes the cap, the
 * bucket width doubles, so a long run still yields at most 300 points. add feeds both views, while
 * realtimeSnapshot and finish only read them.
 */
package com.example.networkmonitor.utils

import kotlin.jvm.Synchronized
import kotlin.math.roundToLong

/**
 * 每次探测的样本缓存，供实时图和报告序列共用。
 *
 * - 实时图：按「探测次数」采样，最多 [REALTIME_CAP] 个点。
 * - 报告：按样本数分桶；桶数超过 [TARGET_CAP] 时相邻两桶合并，桶宽加倍。
 */
class PingSampleBuffer {
    companion object {
        const val REALTIME_CAP = 600
        const val TARGET_CAP = 300
    }

    private val realtime = ArrayDeque<Double?>()

    private class Bucket {
        var sum = 0.0
        var okCount = 0
        var total = 0
    }

    private var buckets = ArrayList<Bucket>()
    private var bucketWidth = 1
    private var fillCount = 0

    /** 最近一次 [add] 的时间戳（毫秒），[reset] 时清零。 */
    @Volatile
    var lastSampleAtMs: Long = 0L
        private set

    @Synchronized
    fun reset() {
        lastSampleAtMs = 0L
        realtime.clear()
        buckets = ArrayList()
        bucketWidth = 1
        fillCount = 0
    }

    @Synchronized
    fun add(value: Double?) {
        lastSampleAtMs = System.currentTimeMillis()
        realtime.addLast(value)
        if (realtime.size > REALTIME_CAP) realtime.removeFirst()

        // A fillCount of 0 means the last bucket is full or none exists yet, so a new bucket is
        // opened.
        if (fillCount == 0) buckets.add(Bucket())
        val b = buckets.last()
        b.total += 1
        if (value != null) {
            b.sum += value
            b.okCount += 1
        }
        fillCount++
        if (fillCount >= bucketWidth) fillCount = 0

        // At 301 buckets of width 1, pairs merge into 151 buckets of width 2. The odd last bucket
        // holds 1 sample, so fillCount becomes 1 % 2 = 1 and the next sample completes it.
        if (buckets.size > TARGET_CAP) {
            val merged = ArrayList<Bucket>((buckets.size + 1) / 2)
            var i = 0
            while (i < buckets.size) {
                if (i + 1 < buckets.size) {
                    val a = buckets[i]
                    a.sum += buckets[i + 1].sum
                    a.okCount += buckets[i + 1].okCount
                    a.total += buckets[i + 1].total
                    merged.add(a)
                } else {
                    merged.add(buckets[i])
                }
                i += 2
            }
            buckets = merged
            bucketWidth = bucketWidth * 2
            fillCount = (merged.lastOrNull()?.total ?: 0) % bucketWidth
        }
    }

    @Synchronized
    fun realtimeSnapshot(): List<Double?> = realtime.toList()

    @Synchronized
    fun finish(): List<Double> {
        // A bucket with only failed probes yields -1.0. Means are rounded to one decimal, e.g.
        // 12.36 becomes 12.4.
        return buckets.map { b ->
            if (b.okCount > 0) {
                val mean = b.sum / b.okCount
                (mean * 10).roundToLong() / 10.0
            } else {
                -1.0
            }
        }
    }
}
