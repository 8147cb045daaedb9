/*
 * Drives PingEngine's private applyResult by reflection, one tick at a time. It checks how the net
 * state and the outage callback follow streaks of replies and losses. It checks that results
 * arriving early wait for the ones before them. It checks how a count limit ends sending.
 * PingEngine is a single object, so setUp rebuilds a fresh round's fields before every test and
 * tearDown clears its callbacks.
 */
package com.example.networkmonitor

import com.example.networkmonitor.TestSupport.app
import com.example.networkmonitor.core.PingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The rules PingEngine's rounds rest on: the status machine, ordered commits and the count limit. */
@RunWith(RobolectricTestRunner::class)
class PingEngineRulesTest {
    /**
     * Collects each value onDeadConfirmed hands over, so its size is the number of outages
     * confirmed.
     */
    private val outages = mutableListOf<Long>()

    @Before fun setUp() {
        // A fresh round's state, as startMonitoring leaves it, without its scheduler.
        PingEngine.ip1Data.reset(); PingEngine.ip2Data.reset()
        PingEngine.sampleBuffer1.reset(); PingEngine.sampleBuffer2.reset()
        PingEngine.consecutivePass = 0; PingEngine.consecutiveLoss = 0; PingEngine.currentNetState = 0
        PingEngine.streakStartTime = 0L
        PingEngine.onDeadConfirmed = { outages += it }
        // startMonitoring is not called here, so these private fields are set directly.
        // applyResult gets a context, expects index 1 as the next commit so the first tick goes
        // through at once, and finds no held results left from an earlier test.
        ReflectionHelpers.setField(PingEngine, "appContext", app)
        ReflectionHelpers.setField(PingEngine, "nextApplySeq", 1)
        ReflectionHelpers.getField<HashMap<*, *>>(PingEngine, "pendingApply").clear()
    }

    @After fun tearDown() { PingEngine.onDeadConfirmed = null; TestSupport.reset() }

    /**
     * JUnit builds a new instance for each test, so tick numbering restarts at 1. apply takes an
     * explicit index for the out-of-order case.
     */
    private var seq = 0
    private fun tick(rtt: Double?) = apply(++seq, rtt)
    private fun apply(idx: Int, rtt: Double?) {
        // Passes the same rtt in both Double slots, with null for a lost reply, and reads runSeq
        // anew on every call.
        ReflectionHelpers.callInstanceMethod<Unit>(PingEngine, "applyResult",
            ClassParameter.from(Int::class.java, idx), ClassParameter.from(Double::class.javaObjectType, rtt),
            ClassParameter.from(Double::class.javaObjectType, rtt), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Int::class.java, ReflectionHelpers.getField<Int>(PingEngine, "runSeq")))
    }

    @Test
    fun statusFollowsPassAndLossStreaksWithOneOutagePerStreak() {
        repeat(2) { tick(5.0) }
        assertEquals(0, PingEngine.currentNetState)
        tick(5.0)
        assertEquals("three replies within the first three sends", 1, PingEngine.currentNetState)
        repeat(2) { tick(null) }
        assertEquals(1, PingEngine.currentNetState)
        tick(null)
        assertEquals("three losses: fluctuating", 2, PingEngine.currentNetState)
        repeat(4) { tick(null) }
        assertEquals(2, PingEngine.currentNetState)
        tick(null)
        assertEquals("eight losses: disconnected", 3, PingEngine.currentNetState)
        // Three more losses, eleven in a row, stay in the same streak, so the looper run must
        // deliver exactly one outage.
        repeat(3) { tick(null) }
        TestSupport.run(100)
        assertEquals("one outage for the streak", 1, outages.size)
        repeat(4) { tick(5.0) }
        assertEquals(3, PingEngine.currentNetState)
        tick(5.0)
        assertEquals("five replies: normal", 1, PingEngine.currentNetState)
        // A fresh streak of eight losses, starting from normal, confirms a second outage whose
        // value is not below the first one's.
        repeat(8) { tick(null) }
        TestSupport.run(100)
        assertEquals(2, outages.size)
        assertTrue(outages[1] >= outages[0])
    }

    @Test
    fun threeLossesAtTheStartMeanDisconnectedWithoutAnOutage() {
        // Losses before any reply take the state straight to 3 after three ticks, and that start
        // confirms no outage.
        repeat(3) { tick(null) }
        assertEquals(3, PingEngine.currentNetState)
        TestSupport.run(100)
        assertTrue(outages.isEmpty())
    }

    @Test
    fun resultsArrivingOutOfOrderAreCommittedInTickOrder() {
        // Ticks 2 and 3 wait while tick 1 is missing, so nothing is counted. Tick 1 then commits
        // all three in the order 10, 20, 30, which the buffer and min and max show.
        apply(2, 20.0)
        apply(3, 30.0)
        assertEquals(0, PingEngine.ip2Data.sent)
        apply(1, 10.0)
        assertEquals(3, PingEngine.ip2Data.sent)
        assertEquals(listOf(10.0, 20.0, 30.0), PingEngine.sampleBuffer2.realtimeSnapshot())
        assertEquals(10.0, PingEngine.ip2Data.min, 0.0)
        assertEquals(30.0, PingEngine.ip2Data.max, 0.0)
    }

    @Test
    fun theCountLimitStopsSendingWhileTheRoundStaysOpen() {
        TestSupport.wifi()
        var finished = 0
        PingEngine.onAutoFinish = { finished++ }
        // Both addresses are loopback with a count of 2. After 4.5 s, each address has sent 2,
        // isMonitoring is still true and onAutoFinish has fired once.
        PingEngine.startMonitoring(app, "127.0.0.1", "127.0.0.1", 2) {}
        TestSupport.run(4500)
        assertEquals(2, PingEngine.ip1Data.sent)
        assertEquals(2, PingEngine.ip2Data.sent)
        assertTrue(PingEngine.isMonitoring)
        assertEquals(1, finished)
    }
}
