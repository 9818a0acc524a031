/*
 * Simulates a shared radio medium in memory: each link from newLink joins one registry, and a send
 * from an UP link fans the packet out to every other UP link. Each delivery is dropped with
 * probability dropRate, or else launched on the shared scope after a random delay and emitted only
 * if the peer is still UP.
 */
package com.cyletor.transport.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * An in-memory virtual radio medium. Links created from one
 * [FakeMeshNetwork] model devices sharing airspace: a packet sent on one comes
 * out the others, subject to the configured [RadioConditions].
 */
class FakeMeshNetwork(
    private val scope: CoroutineScope,
    private val conditions: RadioConditions = RadioConditions(),
    private val random: Random = Random.Default,
) {
    private val links = mutableListOf<Link>()

    fun newLink(): MeshLink = Link().also { synchronized(links) { links.add(it) } }

    inner class Link : MeshLink {
        private val _status = MutableStateFlow(LinkStatus.OFF)
        override val status: StateFlow<LinkStatus> = _status.asStateFlow()

        private val _received = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
        override val received: Flow<ByteArray> = _received.asSharedFlow()

        override fun start() { _status.value = LinkStatus.UP }
        override fun stop() { _status.value = LinkStatus.OFF }

        override suspend fun send(packet: ByteArray): Boolean {
            if (_status.value != LinkStatus.UP || packet.size > conditions.maxPacket) return false
            // Snapshot the peers under the lock so links added meanwhile can't disturb the loop;
            // the sender never hears itself.
            val peers = synchronized(links) { links.filter { it !== this && it.status.value == LinkStatus.UP } }
            for (peer in peers) {
                if (random.nextDouble() < conditions.dropRate) continue // lost in the ether
                scope.launch {
                    // The upper bound is exclusive, hence +1: with min 10 and max 50, delays run
                    // 10..50 ms.
                    delay(random.nextLong(conditions.minDelayMs, conditions.maxDelayMs + 1))
                    if (peer.status.value == LinkStatus.UP) peer._received.emit(packet)
                }
            }
            // True means accepted for broadcast, not delivered; drops are silent.
            return true
        }

    }
}
