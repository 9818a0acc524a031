/*
 * Checks the byte codecs. A sealed packet opens only with the same key and group and with its
 * bytes unaltered. Positions survive encoding with their optional fields and are clamped when out
 * of range. Texts and pings round-trip, and input that is too short decodes to null.
 */
package com.cyletor.transport.mesh

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CodecsTest {
    private val key = ByteArray(32) { (it * 7).toByte() }

    @Test
    fun sealedPacketsOpenOnlyUnchangedAndInTheirGroup() {
        val sealed = MeshPackets.seal(key, "g", "alice", MeshPackets.Type.TEXT, byteArrayOf(1, 2, 3))
        val opened = MeshPackets.open(key, "g", sealed)!!
        assertEquals(MeshPackets.Type.TEXT, opened.type)
        assertEquals(MeshPackets.tag("alice"), opened.senderTag)
        assertContentEquals(byteArrayOf(1, 2, 3), opened.body)
        // Bumping the byte at index 20, setting index 3 to 1, opening under group "h" or cutting
        // to 10 bytes each make open return null.
        assertNull(MeshPackets.open(key, "g", sealed.copyOf().also { it[20]++ }))
        assertNull(MeshPackets.open(key, "g", sealed.copyOf().also { it[3] = 1 }))
        assertNull(MeshPackets.open(key, "h", sealed))
        assertNull(MeshPackets.open(key, "g", sealed.copyOf(10)))
    }

    @Test
    fun positionsRoundTripWithSentinelsAndClamps() {
        // The sequence 4_294_967_295 (2^32 − 1) and the four null fields come back unchanged.
        val bare = MeshPosition(4_294_967_295, -33.8688, 151.2093, null, null, null, null, 1_700_000_000_000, null)
        assertEquals(bare, MeshPosition.decode(bare.encode()))
        // Out-of-range values come back clamped: -40,000 to -32,767, 70,000 to 65,534, -0.3 to
        // 0.0, 700 to 655.34 and 150 to 100. The time 1_234_567 loses its sub-second part,
        // becoming 1_234_000.
        val wild = MeshPosition(1, 0.0, 0.0, -40_000.0, 70_000.0, -0.3, 700.0, 1_234_567, 150)
        assertEquals(
            MeshPosition(1, 0.0, 0.0, -32_767.0, 65_534.0, 0.0, 655.34, 1_234_000, 100),
            MeshPosition.decode(wild.encode()),
        )
        // A heading of 730 wraps to 10, that is 730 − 2 × 360.
        assertEquals(10.0, MeshPosition.decode(wild.copy(headingDeg = 730.0).encode())!!.headingDeg)
        // Twenty-four zero bytes and a latitude of 91 both decode to null.
        assertNull(MeshPosition.decode(ByteArray(24)))
        assertNull(MeshPosition.decode(wild.copy(lat = 91.0).encode()))
    }

    @Test
    fun textsAndPingsRoundTripAndShortInputIsNull() {
        val text = MeshText(MeshPackets.newId(), MeshPackets.tag("bob"), 1_700_000_000_000, "Grüße ⛰")
        assertEquals(text, MeshText.decode(text.encode()))
        val ping = MeshPing(MeshPackets.newId(), -5)
        assertEquals(ping, MeshPing.decode(ping.encode()))
        // Fifteen bytes for a text and eleven for a ping are too short to decode.
        assertNull(MeshText.decode(ByteArray(15)))
        assertNull(MeshPing.decode(ByteArray(11)))
    }
}
