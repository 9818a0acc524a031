/*
 * Tests UdpMeshLink over real UDP sockets on loopback. Each test gives its links a shared port,
 * waits for them to be UP and collects what they receive. It checks that frames reach other links
 * but not their sender, that duplicate own echoes are dropped, and that oversize frames are
 * refused and dropped ones never arrive. It also checks that an invalid port leaves the link DOWN
 * and that two MeshSessions can talk over the links.
 */
package com.cyletor.transport.mesh

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Real sockets, sending only to the loopback broadcast address, each test on a port of its own. */
class UdpMeshLinkTest {
    private val loopback = listOf(InetAddress.getByName("127.255.255.255"))

    /** Runs [test] within five seconds; the links' scope is this thread's, so frames come out in order. */
    private fun onLoopback(test: suspend CoroutineScope.() -> Unit) = runBlocking {
        // A parentless Job lets the finally block cancel every link coroutine, even when the test
        // fails or times out, without cancelling runBlocking itself.
        val scope = CoroutineScope(coroutineContext + Job())
        try { withTimeout(5_000) { scope.test() } } finally { scope.cancel() }
    }

    private suspend fun CoroutineScope.up(port: Int, dropRate: Double = 0.0, to: List<InetAddress> = loopback) =
        UdpMeshLink(this, port, RadioConditions(dropRate, 0, 0), to).also {
            it.start()
            // Suspends until the status turns UP, so the sends that follow don't race the socket
            // opening.
            it.status.first { s -> s == LinkStatus.UP }
        }

    private fun <T> CoroutineScope.heard(flow: Flow<T>): List<T> =
        mutableListOf<T>().also { list -> launch(start = CoroutineStart.UNDISPATCHED) { flow.toList(list) } }

    @Test
    fun framesReachTheOtherLinkButNotTheirSender() = onLoopback {
        // Both links bind the same port, so each hears the other's broadcasts.
        val a = up(47911)
        val b = up(47911)
        val aHeard = heard(a.received)
        val bHeard = heard(b.received)
        assertTrue(a.send(byteArrayOf(1)))
        // Real sockets take real time, so the test polls every 5 ms, and onLoopback's five-second
        // timeout bounds the wait.
        while (bHeard.isEmpty()) delay(5)
        assertTrue(b.send(byteArrayOf(2)))
        while (aHeard.isEmpty()) delay(5)
        // Each link heard only the other's frame.
        assertEquals(listOf(listOf<Byte>(2)), aHeard.map { it.toList() })
        assertEquals(listOf(listOf<Byte>(1)), bHeard.map { it.toList() })
        a.stop()
        assertEquals(LinkStatus.OFF, a.status.value)
        assertFalse(a.send(byteArrayOf(3)))
        b.stop()
    }

    @Test
    fun aFrameSentToTwoAddressesComesBackTwiceAndBothEchoesAreDropped() = onLoopback {
        val a = up(47914, to = loopback + InetAddress.getByName("127.0.0.1"))
        val aHeard = heard(a.received)
        assertTrue(a.send(byteArrayOf(1)))
        val b = up(47914)
        assertTrue(b.send(byteArrayOf(2)))
        while (aHeard.isEmpty()) delay(5)
        // Both copies of a's own frame were dropped; only b's frame came through.
        assertEquals(listOf(listOf<Byte>(2)), aHeard.map { it.toList() })
        listOf(a, b).forEach { it.stop() }
    }

    @Test
    fun oversizeFramesAreRefusedAndLostOnesNeverArrive() = onLoopback {
        val sender = up(47912)
        val lossy = up(47912, dropRate = 1.0)
        val clear = up(47912)
        val lost = heard(lossy.received)
        val kept = heard(clear.received)
        // 200 bytes is the largest frame accepted.
        assertFalse(sender.send(ByteArray(201)))
        assertTrue(sender.send(ByteArray(200)))
        while (kept.isEmpty()) delay(5)
        // Gives the lossy link time to receive the frame, had it been kept.
        delay(200)
        assertEquals(listOf(200), kept.map { it.size })
        assertEquals(0, lost.size)
        listOf(sender, lossy, clear).forEach { it.stop() }
    }

    @Test
    fun aPortThatCannotOpenLeavesTheLinkDownSayingWhy() = onLoopback {
        // 70000 is above the highest UDP port, 65535, so opening fails.
        val link = UdpMeshLink(this, 70000, RadioConditions(), loopback)
        link.start()
        link.status.first { it == LinkStatus.DOWN }
        assertTrue(link.problem.value!!.startsWith("open port 70000"))
    }

    @Test
    fun sessionsTalkOverTheLan() = onLoopback {
        val key = ByteArray(16)
        val links = listOf(up(47913), up(47913))
        val alice = MeshSession(links[0], this, { key }, { "g" }, { "alice" }, minIntervalMs = 10)
        val bob = MeshSession(links[1], this, { key }, { "g" }, { "bob" }, minIntervalMs = 10)
        // Started undispatched, so Bob is already collecting when Alice sends.
        val got = launch(start = CoroutineStart.UNDISPATCHED) {
            assertEquals("over the lan", (bob.events.first() as MeshEvent.Text).text.text)
        }
        assertTrue(alice.sendText(MeshPackets.newId(), null, 0, "over the lan"))
        got.join()
        links.forEach { it.stop() }
    }
}
