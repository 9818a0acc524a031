package com.cyletor.transport.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Shared wire packets for mesh services. Every service body is encrypted
 * with AES-GCM and bound to the group id through the authenticated header.
 *
 *   "BM" magic | version u8 | type u8 | groupTag u32BE | senderTag u32BE
 *   | nonce 12 | AES-GCM ciphertext+tag
 */
object MeshPackets {
    private const val VERSION: Byte = 1
    const val MAX_PACKET = 200

    /** Header adds this many bytes before the nonce and AES-GCM ciphertext+tag. */
    private const val HEADER = 12
    private const val NONCE = 12
    private const val TAG_BYTES = 16
    /**
     * 12 + 12 + 16 = 40 bytes, so MAX_BODY is 200 - 40 = 160.
     */
    const val OVERHEAD = HEADER + NONCE + TAG_BYTES
    /** Maximum decrypted service body for [MAX_PACKET] datagrams. */
    const val MAX_BODY = MAX_PACKET - OVERHEAD
    const val MAX_TEXT_BYTES = 144

    enum class Type(val code: Byte) { POSITION(1), TEXT(2), PING(3), PING_ACK(4) }

    class Opened(val type: Type, val senderTag: Int, val body: ByteArray)

    private val random = SecureRandom()

    /** 32-bit stable tag of a group/peer id: the first four bytes of its SHA-256. */
    fun tag(id: String): Int =
        ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(id.toByteArray())).int

    /** 8-byte random message id, hex. */
    fun newId(): String {
        val b = ByteArray(8).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    /** Recover the 8 raw id bytes from a hex [newId] (or hash an arbitrary id). */
    fun idBytes(id: String): ByteArray {
        // Only lowercase 16-digit hex round-trips to its raw bytes; any other id, including
        // uppercase hex, is hashed and cannot be recovered by idString.
        if (id.length == 16 && id.all { it in '0'..'9' || it in 'a'..'f' }) {
            return id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).copyOf(8)
    }

    fun idString(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun seal(key: ByteArray, groupId: String, senderId: String, type: Type, body: ByteArray): ByteArray {
        require(body.size <= MAX_BODY) { "body ${body.size} > $MAX_BODY bytes" }
        val head = ByteBuffer.allocate(HEADER)
            .put('B'.code.toByte()).put('M'.code.toByte()).put(VERSION).put(type.code)
            .putInt(tag(groupId)).putInt(tag(senderId)).array()
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(head)
        }
        // The header is sent in clear but bound as AAD, so changing type, group tag or sender tag
        // makes open fail authentication.
        return head + nonce + cipher.doFinal(body)
    }

    /**
     * Bad keys, failed authentication and malformed input all come back as null via runCatching,
     * never as an exception.
     */
    fun open(key: ByteArray, groupId: String, packet: ByteArray): Opened? = runCatching {
        // Any packet of at least OVERHEAD bytes passes the length check; an empty ciphertext still
        // fails on the missing tag.
        if (packet.size < OVERHEAD || packet[0] != 'B'.code.toByte()
            || packet[1] != 'M'.code.toByte() || packet[2] != VERSION
        ) return null
        val buf = ByteBuffer.wrap(packet, 0, HEADER).apply { position(3) }
        val code = buf.get()
        val type = Type.entries.firstOrNull { it.code == code } ?: return null
        // The group tag is compared before decrypting, so packets for other groups are dropped
        // without a cipher call.
        if (buf.int != tag(groupId)) return null
        val senderTag = buf.int
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, packet, HEADER, NONCE))
            updateAAD(packet, 0, HEADER)
        }
        val body = cipher.doFinal(packet, HEADER + NONCE, packet.size - HEADER - NONCE)
        Opened(type, senderTag, body)
    }.getOrNull()
}
