/*
 * Checks FakeMeshNetwork delivery in virtual time. A packet reaches another started link only
 * after the configured delay. Oversize packets, sends from a stopped link, packets due at a
 * stopped receiver and packets lost to dropRate never show up.
 */
package com.cyletor.transport.mesh

import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FakeMeshNetworkTest {
    @Test
    fun deliversToStartedPeersAfterTheDelay() = runTest {
        val air = FakeMeshNetwork(backgroundScope, RadioConditions(dropRate = 0.0, minDelayMs = 20, maxDelayMs = 20))
        val a = air.newLink().also { it.start() }
        val b = air.newLink().also { it.start() }
        val got = collected(b.received)
        assertTrue(a.send(byteArrayOf(1, 2)))
        // With the delay fixed at 20 ms, nothing has arrived at 19 ms.
        advanceTimeBy(19)
        assertEquals(0, got.size)
        advanceTimeBy(1_000)
        assertEquals(listOf(listOf<Byte>(1, 2)), got.map { it.toList() })
    }

    @Test
    fun dropsOversizeStoppedAndLostPackets() = runTest {
        val air = FakeMeshNetwork(backgroundScope, RadioConditions(dropRate = 0.0, minDelayMs = 20, maxDelayMs = 20, maxPacket = 4))
        val a = air.newLink().also { it.start() }
        val b = air.newLink().also { it.start() }
        val got = collected(b.received)
        // With maxPacket = 4, five bytes are refused and four are accepted.
        assertFalse(a.send(ByteArray(5)))
        assertTrue(a.send(ByteArray(4)))
        advanceTimeBy(10)
        // b stops at 10 ms, before the 20 ms delivery, so the four-byte packet never reaches got.
        b.stop()
        advanceTimeBy(1_000)
        a.stop()
        assertFalse(a.send(ByteArray(1)))

        val lossy = FakeMeshNetwork(backgroundScope, RadioConditions(dropRate = 1.0))
        val c = lossy.newLink().also { it.start() }
        val d = lossy.newLink().also { it.start() }
        val lost = collected(d.received)
        // A dropRate of 1.0 loses every packet, yet send still reports true.
        assertTrue(c.send(ByteArray(1)))
        advanceTimeBy(1_000)
        assertEquals(0, got.size + lost.size)
    }
}
