/*
 * Tests the connection and receive side of MeshtasticLink against StandInRadio. On start the link
 * asks for the config dump and learns the node number, names, key, fix, battery, channels, region
 * and known nodes. A reboot makes it ask again. A refused write or a dump that never completes
 * leaves it DOWN with a reason. Heard packets update other nodes, while the radio's own packets
 * only move its fix and battery. A MeshSession runs over the link on port 256.
 */
package com.cyletor.transport.mesh

import com.cyletor.transport.mesh.MeshtasticProto.Battery
import com.cyletor.transport.mesh.MeshtasticProto.NodePosition
import com.cyletor.transport.mesh.stubs.StandInRadio
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MeshtasticLinkTest {
    @Test
    fun connectsLearnsWhatTheRadioKnowsAndReconnectsAfterARestart() = runTest {
        val radio = StandInRadio()
        val log = RadioLog()
        // Built without the clock helper, unlike connected().
        val link = MeshtasticLink(radio, backgroundScope, log = log)
        link.start()
        // The status stays CONNECTING until the dispatcher runs the handshake.
        assertEquals(LinkStatus.CONNECTING, link.status.value)
        runCurrent()
        assertEquals(LinkStatus.UP, link.status.value)
        assertEquals(radio.nodeNum, link.myNode)
        assertEquals("Base camp" to "BC", link.ownName)
        assertContentEquals(radio.publicKey, link.publicKey)
        assertEquals(radio.battery, link.battery.value)
        assertEquals(radio.position, link.ownPosition.value)
        // Only channel 0 exists, and it counts as public.
        assertEquals(listOf(0), link.channels.value.keys.toList())
        assertTrue(link.channels.value.getValue(0).isPublic)
        // Region 0 means the radio has no region set.
        assertEquals(0, link.region)
        // A node with an empty long name is labelled by its id, "!0000cafe".
        assertEquals(mapOf(0xbeefL to "Trail buddy", 0xcafeL to "!0000cafe"), link.heardNodes.value.mapValues { it.value.label })
        assertEquals("Radio ready. It knows 2 other radios: Trail buddy, !0000cafe", log.lines.value.last())

        // The radio reports a restart; the link asks for the config again and comes back UP.
        radio.reboot()
        runCurrent()
        assertEquals(LinkStatus.UP, link.status.value)
        // Two ToRadio messages carry field 3, the config request, and StandInRadio answers each
        // with a full dump.
        assertEquals(2, radio.written.count { MeshtasticProto.fields(it).containsKey(3) })
        assertEquals(2, log.lines.value.count { it.startsWith("Radio ready") })
        link.stop()
        assertEquals(LinkStatus.OFF, link.status.value)
        // stop() also closes the pipe.
        assertEquals(RadioPipe.State.Closed, radio.state.value)
    }

    @Test
    fun aRefusedRequestOrAnUnfinishedDumpLeavesTheLinkDown() = runTest {
        // Every write is refused, so the very first request fails.
        val refused = connected(StandInRadio().apply { refusesWrites = true }, up = false)
        assertEquals(LinkStatus.DOWN, refused.status.value)
        assertEquals("Couldn't talk to the radio", refused.problem.value)

        val unfinished = connected(StandInRadio().apply { completesDump = false }, up = false)
        // advanceTimeBy stops short of tasks due exactly at the target time, so the HANDSHAKE_MS
        // timeout fires only at the following runCurrent.
        advanceTimeBy(MeshtasticLink.HANDSHAKE_MS)
        assertEquals(LinkStatus.CONNECTING, unfinished.status.value)
        runCurrent()
        assertEquals(LinkStatus.DOWN, unfinished.status.value)
        assertEquals("The radio didn't finish starting up", unfinished.problem.value)
    }

    @Test
    fun aSessionRunsOverTheRadio() = runTest {
        val radio = StandInRadio()
        val link = connected(radio)
        val key = ByteArray(16)
        val session = MeshSession(link, backgroundScope, { key }, { "g" }, { "me" }, minIntervalMs = 10)
        val events = collected(session.events)
        assertTrue(session.sendText("0102030405060708", null, 0, "via radio"))
        runCurrent()
        val (to, port, payload) = packetsTo(radio).last()
        // Session frames are broadcast on port 256.
        assertEquals(MeshtasticProto.BROADCAST to 256, to to port)
        assertEquals("via radio", MeshText.decode(MeshPackets.open(key, "g", payload)!!.body)!!.text)

        val ping = MeshPing("0102030405060708", MeshPackets.tag("me"))
        // A frame sealed by "buddy" under the same key and group arrives as a Ping from buddy's
        // tag.
        radio.hear(0xbeef, 256, MeshPackets.seal(key, "g", "buddy", MeshPackets.Type.PING, ping.encode()))
        runCurrent()
        assertEquals(listOf<MeshEvent>(MeshEvent.Ping(MeshPackets.tag("buddy"), ping)), events)

        // The link carries at most 233 bytes.
        assertFalse(link.send(ByteArray(234)))
        assertTrue(link.send(ByteArray(233)))
        link.stop()
        assertFalse(link.send(ByteArray(1)))
    }

    @Test
    fun packetsHeardUpdateOtherNodesAndTheRadiosOwnOnlyUpdateItsFixAndBattery() = runTest {
        val radio = StandInRadio()
        val log = RadioLog()
        val link = connected(radio, log)
        val there = NodePosition(-45.5, 170.25, -5, 1_700_000_000)
        radio.hear(0xbeef, 3, StandInRadio.position(there), hopStart = 3, hopLimit = 1, snr = 6.5f, rssi = -90)
        radio.hear(0xbeef, 67, StandInRadio.telemetry(Battery(101, 4.2f)))
        radio.hear(0xbeef, 4, StandInRadio.user("!0000beef", "Renamed", "RN"))
        // Encrypted bytes this radio can't read still mark the sender as heard.
        radio.hear(0xd00d, 1, ByteArray(8), encrypted = true)
        val moved = NodePosition(46.6, 8.0, null, 1_700_000_500)
        // Packets from the radio's own node number change ownPosition and battery, not heardNodes.
        radio.hear(radio.nodeNum, 3, StandInRadio.position(moved))
        radio.hear(radio.nodeNum, 67, StandInRadio.telemetry(Battery(50, null)))
        runCurrent()
        val now = clock()
        // The position, signal and battery come from the earlier packets, the names from the user
        // packet, and the 2 matches hopStart 3 minus hopLimit 1. Both now values are the test
        // clock when the packets were handled.
        assertEquals(
            HeardNode(0xbeef, "Renamed", "RN", there, now, 6.5f, -90, 2, Battery(101, 4.2f), now),
            link.heardNodes.value[0xbeef],
        )
        assertEquals(now, link.heardNodes.value.getValue(0xd00d).lastHeardMs)
        assertTrue("Heard !0000d00d on a channel this radio can't read" in log.lines.value)
        // The radio's own node never enters heardNodes.
        assertEquals(setOf(0xbeefL, 0xcafeL, 0xd00dL), link.heardNodes.value.keys)
        assertEquals(moved, link.ownPosition.value)
        assertEquals(Battery(50, null), link.battery.value)
    }
}
