/*
 * Turns raw link packets into typed events, and queues sealed outgoing packets for a paced sender.
 * One coroutine opens each received packet with the current group key, drops its own and repeated
 * packets, decodes the body by type and emits an event. A second coroutine takes one packet at a
 * time, sends it, then waits. Both loops start in init on the given scope.
 */
package com.cyletor.transport.mesh

import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * Opens incoming group packets into [events] and seals outgoing ones; sends
 * are paced by [minIntervalMs], with urgent packets offered before positions.
 */
class MeshSession(
    private val link: MeshLink,
    private val scope: CoroutineScope,
    private val groupKey: () -> ByteArray?,
    private val groupId: () -> String,
    private val selfId: () -> String,
    private val minIntervalMs: Long = 2_000,
) {
    /**
     * The extra buffer lets emit return without waiting for slow collectors until 64 events are
     * pending; past that, emit suspends the receive loop.
     */
    private val _events = MutableSharedFlow<MeshEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<MeshEvent> = _events.asSharedFlow()

    private val urgent = Channel<ByteArray>(Channel.BUFFERED)
    /**
     * Conflated, so a newer position overwrites one not yet sent.
     */
    private val positions = Channel<ByteArray>(Channel.CONFLATED)

    /**
     * Insertion order makes first() the oldest key, which is what eviction removes.
     */
    private val seen = LinkedHashSet<String>()

    init {
        scope.launch {
            link.received.collect { raw ->
                val key = groupKey() ?: return@collect
                val packet = MeshPackets.open(key, groupId(), raw) ?: return@collect
                // Skips our own packets when the link echoes them back.
                if (packet.senderTag == MeshPackets.tag(selfId())) return@collect
                // A packet relayed more than once reaches events only once.
                if (!firstTime(packet.type.name + packet.senderTag + packet.body.contentHashCode())) {
                    return@collect
                }
                val event = when (packet.type) {
                    MeshPackets.Type.POSITION -> MeshPosition.decode(packet.body)
                        ?.let { MeshEvent.Position(packet.senderTag, it) }
                    MeshPackets.Type.TEXT -> MeshText.decode(packet.body)
                        ?.let { MeshEvent.Text(packet.senderTag, it) }
                    MeshPackets.Type.PING -> MeshPing.decode(packet.body)
                        ?.let { MeshEvent.Ping(packet.senderTag, it) }
                    MeshPackets.Type.PING_ACK -> MeshPing.decode(packet.body)
                        ?.let { MeshEvent.PingAck(packet.senderTag, it) }
                }
                // A body that fails to decode yields null, and nothing is emitted.
                event?.let { _events.emit(it) }
            }
        }
        scope.launch {
            while (true) {
                // select favours the first clause, so when both channels are ready, the urgent
                // packet goes first.
                val packet = select {
                    urgent.onReceive { it }
                    positions.onReceive { it }
                }
                link.send(packet)
                // Pauses after every send: with 2000 ms, three queued texts go out at 0, 2 and 4
                // seconds.
                delay(minIntervalMs)
            }
        }
    }

    /**
     * Adding the 513th key evicts the oldest, so at most 512 keys are held.
     */
    private fun firstTime(key: String): Boolean = synchronized(seen) {
        if (!seen.add(key)) return false
        while (seen.size > 512) {
            seen.remove(seen.first())
        }
        true
    }

    private fun seal(type: MeshPackets.Type, body: ByteArray): ByteArray? {
        val key = groupKey() ?: return null
        return MeshPackets.seal(key, groupId(), selfId(), type, body)
    }

    /** Replaces any unsent position: we always transmit the latest. */
    fun sendPosition(p: MeshPosition): Boolean =
        seal(MeshPackets.Type.POSITION, p.encode())?.let { positions.trySend(it).isSuccess } ?: false

    /**
     * [toPersonId] null broadcasts to the whole group; a peer id addresses
     * one person (tag 0 on the wire = broadcast).
     */
    fun sendText(id: String, toPersonId: String?, sentAt: Long, text: String): Boolean {
        if (!MeshText.fits(text)) return false
        // A null recipient becomes tag 0, which means broadcast.
        val body = MeshText(id, toPersonId?.let { MeshPackets.tag(it) } ?: 0, sentAt, text).encode()
        return seal(MeshPackets.Type.TEXT, body)?.let { urgent.trySend(it).isSuccess } ?: false
    }

    /** A direct ping addressed to [toPersonId]. */
    fun sendPing(id: String, toPersonId: String): Boolean =
        seal(MeshPackets.Type.PING, MeshPing(id, MeshPackets.tag(toPersonId)).encode())
            ?.let { urgent.trySend(it).isSuccess } ?: false

    fun sendPingAck(id: String, toPersonId: String): Boolean =
        sendPingAckToTag(id, MeshPackets.tag(toPersonId))

    /** Ack addressed by raw 32-bit tag. */
    fun sendPingAckToTag(id: String, toTag: Int): Boolean =
        seal(MeshPackets.Type.PING_ACK, MeshPing(id, toTag).encode())
            ?.let { urgent.trySend(it).isSuccess } ?: false
}
