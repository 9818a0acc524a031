package com.cyletor.transport.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A generic application-packet link over the mesh stack.
 *
 * [send] returns true if the packet was handed off by the link.
 *
 * [status] reports the link lifecycle.
 * [problem] carries an operator message; null means there is no current
 * problem to show.
 */
interface MeshLink {
    val received: Flow<ByteArray>
    suspend fun send(packet: ByteArray): Boolean
    val status: StateFlow<LinkStatus>
    /**
     * The default builds a new flow on every read, so it always holds null and never changes;
     * implementations that report problems must override it.
     */
    val problem: StateFlow<String?> get() = MutableStateFlow(null)
    fun start()
    fun stop()
}
