package com.miderex.core.dns

import org.junit.Assert.assertEquals
import org.junit.Test

class QosTest {

    @Test
    fun totalRatesCountEveryPacket() {
        val qos = Qos("127.0.0.1", 8388)
        repeat(4) { qos.packetSent() }
        repeat(2) { qos.packetOk() }
        qos.packetFail()

        assertEquals(1f / 3, qos.getErrorRate(), 1e-6f)
        assertEquals(0.5f, qos.getTotalDropRate(), 1e-6f)
    }

    @Test
    fun windowRatesFollowTheLastRequests() {
        val qos = Qos("127.0.0.1", 8388, 4)
        assertEquals(0f, qos.getLruDropRate(), 0f)
        for (id in 1L..4L) qos.packetSent(id)
        // The window is filled, then marked, about 3 s after each call.
        Thread.sleep(3500)
        qos.packetOk(1)
        qos.packetOk(2)
        qos.packetFail(3)
        Thread.sleep(3500)

        // 2 answered, 1 failed, 1 never answered.
        assertEquals(0.5f, qos.getLruDropRate(), 1e-6f)
        assertEquals(1f / 3, qos.getLruErrorRate(), 1e-6f)
    }

    @Test(expected = IllegalStateException::class)
    fun windowRatesNeedAWindow() {
        Qos("127.0.0.1", 8388).getLruDropRate()
    }
}
