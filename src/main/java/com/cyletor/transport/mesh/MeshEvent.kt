package com.cyletor.transport.mesh

/**
 * An inbound payload decoded off the mesh link.
 * [senderTag] identifies the sender of the payload.
 */
sealed interface MeshEvent {
    /**
     * Every event type carries the sender, so handlers can attribute any payload without matching
     * on its type first.
     */
    val senderTag: Int

    data class Position(override val senderTag: Int, val position: MeshPosition) : MeshEvent
    data class Text(override val senderTag: Int, val text: MeshText) : MeshEvent
    data class Ping(override val senderTag: Int, val ping: MeshPing) : MeshEvent
    data class PingAck(override val senderTag: Int, val ping: MeshPing) : MeshEvent
}
