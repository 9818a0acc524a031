package com.cyletor.transport.mesh

import java.nio.ByteBuffer

/**
 * Free-text mesh packet.
 *
 * Wire: `id(8) | toTag(4 BE) | sentAt epoch seconds(4 BE) | text(≤144 UTF-8 bytes)`.
 * [sentAt] is held in milliseconds and truncated to whole seconds on the wire.
 */
data class MeshText(
    val id: String,
    val toTag: Int,
    val sentAt: Long,
    val text: String,
) {
    fun encode(): ByteArray {
        val body = text.toByteArray(Charsets.UTF_8)
        require(body.size <= MeshPackets.MAX_TEXT_BYTES) { "text ${body.size} > ${MeshPackets.MAX_TEXT_BYTES} bytes" }
        return ByteBuffer.allocate(8 + 4 + 4 + body.size)
            .put(MeshPackets.idBytes(id))
            .putInt(toTag)
            .putInt((sentAt / 1000).toInt())
            .put(body)
            .array()
    }

    companion object {
        /** Decodes a mesh text payload; returns null if the buffer is too short. */
        fun decode(b: ByteArray): MeshText? = runCatching {
            val buf = ByteBuffer.wrap(b)
            // A buffer shorter than 16 bytes underflows here or on the reads below, and
            // runCatching turns that into null.
            val id = ByteArray(8).also { buf.get(it) }
            val toTag = buf.int
            // Reads the seconds as unsigned, so 0x80000000 decodes to 2147483648000 ms rather than
            // a negative time.
            val sentAt = (buf.int.toLong() and 0xFFFFFFFFL) * 1000L
            // Text takes every remaining byte, so decode does not enforce the 144-byte limit.
            val text = ByteArray(buf.remaining()).also { buf.get(it) }.toString(Charsets.UTF_8)
            MeshText(MeshPackets.idString(id), toTag, sentAt, text)
        }.getOrNull()

        /** Whether [text] fits the 144-byte text limit as UTF-8 bytes. */
        fun fits(text: String) = text.toByteArray(Charsets.UTF_8).size <= MeshPackets.MAX_TEXT_BYTES
    }
}
