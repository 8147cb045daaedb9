package com.example.networkmonitor.core

/**
 * One ping target's counters. A null rtt is a lost probe; min and max stay 0.0 until the first reply.
 */
class PingStats {
    var sent = 0
    var lost = 0
    // 收到回复的次数，total 为其往返时间之和（ms）
    var count = 0
    var total = 0.0
    var min = 0.0
    var max = 0.0

    fun update(rtt: Double?) {
        sent++
        if (rtt == null) {
            lost++
            return
        }
        if (count == 0 || rtt < min) min = rtt
        if (count == 0 || rtt > max) max = rtt
        count++
        total += rtt
    }

    fun reset() {
        sent = 0; lost = 0; count = 0
        total = 0.0; min = 0.0; max = 0.0
    }
}
