/*
 * Tests the sending side of MeshtasticLink against StandInRadio: incoming texts and receipts,
 * waypoints and their removal, ringing a radio, and setUp. setUp sends its admin changes to the
 * radio's own node, each carrying the passkey the radio handed over. packetsTo unpacks every
 * written ToRadio into destination, port and payload.
 */
package com.cyletor.transport.mesh

import com.cyletor.transport.mesh.stubs.StandInRadio
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MeshtasticLinkSendTest {
    private val psk = ByteArray(32) { 5 }

    /** Whether the MeshPacket in [toRadio] asks for a receipt. */
    private fun wantsAck(toRadio: ByteArray) =
        MeshtasticProto.fields(MeshtasticProto.fields(toRadio)[1] as ByteArray)[10] == 1L

    @Test
    fun textsComeInAndTextsToOneRadioGetReceipts() = runTest {
        val radio = StandInRadio()
        val link = connected(radio)
        val texts = collected(link.texts)
        val acks = collected(link.acks)
        // The first text is addressed to this radio; the second, all spaces, produces no entry.
        radio.hear(0xbeef, 1, "  on my way  ".encodeToByteArray(), to = radio.nodeNum)
        radio.hear(0xbeef, 1, "   ".encodeToByteArray())
        runCurrent()
        // Surrounding spaces are trimmed off.
        assertEquals(listOf(0xbeefL to "on my way"), texts.map { it.from to it.text })

        // A text to one radio asks for a receipt. StandInRadio answers with a routing packet
        // carrying the same id, which the link emits as this Ack.
        val id = link.sendText("see you", to = 0xbeef)!!
        assertTrue(wantsAck(radio.written.last()))
        runCurrent()
        assertEquals(listOf(MeshtasticLink.Ack(id, 0xbeef, 0)), acks)

        // 199 one-byte letters plus a two-byte é make 201 bytes. The payload is cut at a whole
        // character, leaving the 199 letters.
        val long = "a".repeat(199) + "é"
        link.sendText(long)
        // With no destination the text is a broadcast, and no receipt is requested.
        assertFalse(wantsAck(radio.written.last()))
        assertEquals("a".repeat(199), packetsTo(radio).last().third.decodeToString())
        link.stop()
        // After stop, sendText returns null instead of an id.
        assertNull(link.sendText("hello"))
    }

    @Test
    fun waypointsGoOutAndAnExpiredOneIsTakenDown() = runTest {
        val radio = StandInRadio()
        val log = RadioLog()
        val link = connected(radio, log)
        // The expiry is in seconds, one hour past the test clock.
        val expiry = clock() / 1000 + 3600
        assertTrue(link.sendWaypoint(7, 46.123456, -7.5, expiry, "Hut"))
        val (to, port, payload) = packetsTo(radio).last()
        // Waypoints go to every radio on port 8.
        assertEquals(MeshtasticProto.BROADCAST to 8, to to port)
        val waypoint = MeshtasticProto.fields(payload)
        // Latitude and longitude are scaled by 1e7. toInt() restores the sign of fields read back
        // as unsigned 32-bit longs.
        assertEquals(listOf(7L, 461234560L, -75000000L, expiry), listOf(1, 2, 3, 4).map { (waypoint[it] as Long).toInt().toLong() })
        assertEquals("Hut", (waypoint[6] as ByteArray).decodeToString())
        assertEquals("Sent the waypoint \"Hut\" to every radio", log.lines.value.last())
        // An expiry already in the past turns the send into a removal, as the log line shows.
        link.sendWaypoint(7, 46.123456, -7.5, clock() / 1000 - 1, "Hut")
        assertEquals("Took down the waypoint \"Hut\" on every radio", log.lines.value.last())
    }

    @Test
    fun ringingAsksForAReceipt() = runTest {
        val radio = StandInRadio()
        assertTrue(connected(radio).ring(0xbeef))
        // A ring is a port-1 packet to that radio, with a receipt requested.
        assertEquals(0xbeefL to 1, packetsTo(radio).last().let { it.first to it.second })
        assertTrue(wantsAck(radio.written.last()))
    }

    @Test
    fun setUpWritesEachChangeBetweenBeginAndCommitWithThePasskey() = runTest {
        val radio = StandInRadio()
        val done = connected(radio).setUp(
            "hikers", psk, positionSecs = 120, cannedMessages = listOf("OK", "Wait"), batterySecs = 600,
            sound = MeshtasticProto.Sound(true, 10, "bell:d=4:c"), trustKeys = listOf(ByteArray(32) { 3 }),
            owner = "Alice" to "AL",
        )
        assertEquals(
            "Done: private group channel with precise positions; region set to US; position every 2 min; " +
                "battery every 10 min; sound on (rings 10 s); trusts your radio for settings; named \u201cAlice\u201d; reply list (2).",
            done,
        )
        // Every port-6 packet goes to the radio's own node number.
        val admin = packetsTo(radio).filter { it.second == 6 }
        assertTrue(admin.all { it.first == radio.nodeNum })
        // The first port-6 packet is the request that StandInRadio answers with the passkey; the
        // rest are the changes.
        val writes = admin.drop(1).map { it.third }
        // These are the first field number of each change, in order: 64 first, 65 last and ten
        // writes between them.
        assertEquals(listOf(64, 33, 34, 34, 35, 35, 37, 34, 34, 32, 36, 65), writes.map { MeshtasticProto.fields(it).keys.first() })
        assertTrue(writes.all { MeshtasticProto.Admin.passkey(it).contentEquals(radio.passkey) })
    }

    @Test
    fun setUpChangesNothingWhenSetAndFailsWithoutPasskeyOrConnection() = runTest {
        // Channel key, name, position precision 32 and region 1 already match what setUp asks for,
        // so no admin packet is sent.
        val ready = StandInRadio(channelPsk = psk, channelName = "hikers", positionPrecision = 32, region = 1)
        assertEquals("Already set up for the group.", connected(ready).setUp("hikers", psk))
        assertTrue(packetsTo(ready).none { it.second == 6 })

        val mute = StandInRadio().apply { handsOverPasskey = false }
        val link = connected(mute)
        // No passkey comes back, so setUp throws IllegalStateException.
        assertFailsWith<IllegalStateException> { link.setUp("hikers", psk) }
        // The passkey request goes out three times before setUp gives up.
        assertEquals(3, packetsTo(mute).count { it.second == 6 })
        link.stop()
        // A stopped link throws as well.
        assertFailsWith<IllegalStateException> { link.setUp("hikers", psk) }
    }
}
