package com.cyletor.transport.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The byte pipe a Meshtastic link rides: carries serialized `ToRadio`
 * and `FromRadio` protobufs plus the `fromNum` poke.
 */
interface RadioPipe {
    /** Opens the link. */
    fun open()

    /** Closes the link. */
    fun close()

    /**
     * Current link lifecycle. As a StateFlow it always holds a value, and collectors see the
     * latest state.
     */
    val state: StateFlow<State>

    /** Pokes when the board has data queued for a [read] (the protocol `fromNum`). */
    val fromNum: Flow<Unit>

    /** Sends one serialized `ToRadio`. Returns false if the send failed. */
    suspend fun write(toRadio: ByteArray): Boolean

    /**
     * Reads the next serialized `FromRadio`, or null when nothing could be read.
     */
    suspend fun read(): ByteArray?

    sealed interface State {
        data object Closed : State
        data object Connecting : State
        data object Connected : State
        // why holds the failure reason as text.
        data class Failed(val why: String) : State
    }
}
