/*
 * Exercises MeshSession over FakeMeshNetwork with a fixed 10 ms air delay. Every kind of message
 * reaches a peer, tagged with its sender. Own echoes, repeated copies and other groups or keys are
 * filtered out. Sends fail without a key or past the text limit. The send queue puts urgent items
 * first, keeps only the newest position and spaces frames by minIntervalMs.
 */
package com.cyletor.transport.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MeshSessionTest {
    private val key = ByteArray(16) { it.toByte() }
    private val here = MeshPosition(7, 46.5, 7.9, 2000.0, 5.0, 90.0, 1.5, 1_000_000, 80)

    /**
     * Starts the link before handing it to the session; passing a null key models a handset that
     * has none.
     */
    private fun session(link: MeshLink, scope: CoroutineScope, self: String, group: String = "g", key: ByteArray? = this.key) =
        MeshSession(link.also { it.start() }, scope, { key }, { group }, { self }, minIntervalMs = 100)

    private fun TestScope.air() = FakeMeshNetwork(backgroundScope, RadioConditions(dropRate = 0.0, minDelayMs = 10, maxDelayMs = 10))

    @Test
    fun eachKindReachesThePeerFromItsSender() = runTest {
        val air = air()
        val alice = session(air.newLink(), backgroundScope, "alice")
        val bob = collected(session(air.newLink(), backgroundScope, "bob").events)
        val text = MeshText(MeshPackets.newId(), MeshPackets.tag("bob"), 5_000, "hi")
        assertTrue(alice.sendPosition(here))
        assertTrue(alice.sendText(text.id, "bob", 5_000, "hi"))
        assertTrue(alice.sendPing("0102030405060708", "bob"))
        assertTrue(alice.sendPingAck("1112131415161718", "bob"))
        advanceTimeBy(1_000)
        // Ping and ack events carry the id together with the tag of the addressee, "bob".
        val ping = MeshPing("0102030405060708", MeshPackets.tag("bob"))
        val ack = MeshPing("1112131415161718", MeshPackets.tag("bob"))
        val from = MeshPackets.tag("alice")
        // Though sent first, the position comes last, behind the text, the ping and the ack.
        assertEquals(
            listOf(MeshEvent.Text(from, text), MeshEvent.Ping(from, ping), MeshEvent.PingAck(from, ack), MeshEvent.Position(from, here)),
            bob,
        )
    }

    @Test
    fun ownEchoesRepeatedCopiesAndOtherGroupsAreDropped() = runTest {
        val air = air()
        val repeater = air.newLink().also { it.start() }
        val heard = collected(repeater.received)
        val alice = session(air.newLink(), backgroundScope, "alice")
        val aliceGot = collected(alice.events)
        val bob = collected(session(air.newLink(), backgroundScope, "bob").events)
        val otherGroup = collected(session(air.newLink(), backgroundScope, "carol", group = "h").events)
        val otherKey = collected(session(air.newLink(), backgroundScope, "dave", key = ByteArray(16)).events)
        alice.sendText(MeshPackets.newId(), null, 0, "once")
        advanceTimeBy(1_000)
        // The repeater resends Alice's exact frame twice, so Bob receives three identical copies.
        repeat(2) { repeater.send(heard.single()) }
        advanceTimeBy(1_000)
        // Bob keeps one of the three copies. Alice ignores her own frame, and Carol (group "h")
        // and Dave (another key) get nothing.
        assertEquals(1, bob.size)
        assertEquals(emptyList(), aliceGot + otherGroup + otherKey)
    }

    @Test
    fun refusesLongTextsAndSendsWithoutAKey() = runTest {
        val air = air()
        val keyed = session(air.newLink(), backgroundScope, "alice")
        // The limit sits exactly between these two texts: 72 é, which is 144 UTF-8 bytes, pass,
        // and one character more is refused.
        assertTrue(keyed.sendText("a", null, 0, "é".repeat(72)))
        assertFalse(keyed.sendText("a", null, 0, "é".repeat(72) + "x"))
        val keyless = session(air.newLink(), backgroundScope, "bob", key = null)
        assertFalse(keyless.sendPosition(here))
        assertFalse(keyless.sendText("a", null, 0, "hi"))
        assertFalse(keyless.sendPing("a", "alice"))
        assertFalse(keyless.sendPingAck("a", "alice"))
        // Without a key every send returns false, including the ack addressed by tag.
        assertFalse(keyless.sendPingAckToTag("a", 0))
    }

    @Test
    fun urgentGoesFirstOnlyTheNewestPositionGoesAndSendsAreSpaced() = runTest {
        val air = air()
        val listener = air.newLink().also { it.start() }
        val heard = mutableListOf<Pair<Long, MeshPackets.Opened>>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            // Opens each frame with the test key and group "g" and stamps it with the virtual time
            // it arrived.
            listener.received.collect { heard += testScheduler.currentTime to MeshPackets.open(key, "g", it)!! }
        }
        val alice = session(air.newLink(), backgroundScope, "alice")
        alice.sendPing("0102030405060708", "bob")
        // Lets the ping go out before the rest is queued.
        advanceTimeBy(50)
        alice.sendPosition(here.copy(sequence = 1))
        alice.sendPosition(here.copy(sequence = 2))
        alice.sendText(MeshPackets.newId(), null, 0, "late but urgent")
        advanceTimeBy(1_000)
        // The text was queued after both positions, yet it still goes before the position.
        assertEquals(listOf(MeshPackets.Type.PING, MeshPackets.Type.TEXT, MeshPackets.Type.POSITION), heard.map { it.second.type })
        // Only one position is sent, and it is the newer one, sequence 2.
        assertEquals(2L, MeshPosition.decode(heard[2].second.body)!!.sequence)
        // Consecutive frames arrive 100 ms apart, the session's minIntervalMs; the fixed air delay
        // cancels out in the differences.
        assertEquals(listOf(100L, 100L), heard.zipWithNext { a, b -> b.first - a.first })
    }
}
