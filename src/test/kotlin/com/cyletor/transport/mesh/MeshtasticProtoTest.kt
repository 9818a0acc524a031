/*
 * Checks three MeshtasticProto helpers: finding the section in an admin message, trimming and
 * cutting UTF-8 at whole characters, and treating a position at 0,0 as no fix.
 */
package com.cyletor.transport.mesh

import com.cyletor.transport.mesh.stubs.StandInRadio
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MeshtasticProtoTest {
    @Test
    fun adminSectionFindsTheResponsesSection() {
        val admin = MeshtasticProto.Admin.setConfig(MeshtasticLink.CONFIG_LORA, byteArrayOf(), mapOf(7 to 3L), byteArrayOf(1))
        // setConfig puts the section under field 34, and asking for field 6 gives null.
        val (section, body) = MeshtasticProto.Admin.section(admin, 34)!!
        assertEquals(MeshtasticLink.CONFIG_LORA, section)
        assertEquals(mapOf(7 to 3L), MeshtasticProto.scalars(body))
        assertNull(MeshtasticProto.Admin.section(admin, 6))
    }

    @Test
    fun utf8MaxTrimsAndCutsByWholeCharacters() {
        // The string is trimmed to "héllo". h is one byte and é two, so a two-byte limit keeps
        // only "h".
        assertEquals("h", MeshtasticProto.utf8Max("  héllo ", 2).decodeToString())
        // The emoji is a four-byte surrogate pair, so a limit of 4 keeps only "a" and a limit of 5
        // keeps both.
        assertEquals("a", MeshtasticProto.utf8Max("a\uD83D\uDE00", 4).decodeToString())
        assertContentEquals("a\uD83D\uDE00".encodeToByteArray(), MeshtasticProto.utf8Max("a\uD83D\uDE00", 5))
    }

    @Test
    fun positionAtZeroZeroIsNoFix() {
        val zero = StandInRadio.position(MeshtasticProto.NodePosition(0.0, 0.0, 10, 5))
        assertNull(MeshtasticProto.parsePosition(zero))
    }
}
