/*
 * Packs a ping's 8-byte message id and 4-byte target tag into a 12-byte body, and parses it back,
 * returning null for any other length.
 */
package com.cyletor.transport.mesh

import java.nio.ByteBuffer

data class MeshPing(val id: String, val toTag: Int) {
    /**
     * An id that is not 16 lowercase hex characters is hashed by idBytes, so decoding returns a
     * different hex id.
     */
    fun encode(): ByteArray = ByteBuffer.allocate(12)
        .put(MeshPackets.idBytes(id)).putInt(toTag).array()

    companion object {
        fun decode(b: ByteArray): MeshPing? = runCatching {
            require(b.size == 12)
            val buf = ByteBuffer.wrap(b)
            val idb = ByteArray(8).also { buf.get(it) }
            MeshPing(MeshPackets.idString(idb), buf.int)
        }.getOrNull()
    }
}
