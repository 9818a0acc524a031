// A stand-in for a Meshtastic radio, which these machines lack: it plays one radio behind a
// RadioPipe for the tests and tries, answering with the protobufs MeshtasticProto reads. It does no
// mesh, routing or encryption. Compiled with the tests only, never part of the library.
package com.cyletor.transport.mesh.stubs

import com.cyletor.transport.mesh.MeshtasticProto
import com.cyletor.transport.mesh.RadioPipe
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One radio: its own node and user, its fix and battery, the [others] it knows, its channel 0,
 * its LoRa [region] (0 = unset) and its position and telemetry intervals.
 */
class StandInRadio(
    val nodeNum: Long = 0xa1b2c3d4L,
    val longName: String = "Base camp",
    val shortName: String = "BC",
    val publicKey: ByteArray = ByteArray(32) { it.toByte() },
    val position: MeshtasticProto.NodePosition? = MeshtasticProto.NodePosition(46.5, 7.9, 1500, 1_700_000_000),
    val battery: MeshtasticProto.Battery? = MeshtasticProto.Battery(87, 4.0f),
    val others: List<Node> = listOf(Node(0xbeefL, "Trail buddy", "TB", 1_700_000_100), Node(0xcafeL, "", "", 1_700_000_000)),
    val channelPsk: ByteArray = byteArrayOf(1),
    val channelName: String = "",
    val positionPrecision: Int = 0,
    val region: Int = 0,
    val positionSecs: Int = 900,
    val telemetrySecs: Int = 1800,
) : RadioPipe {
    /** A node the radio knows of. */
    data class Node(val num: Long, val longName: String, val shortName: String, val lastHeardSec: Long)

    /** write() refuses everything. */
    var refusesWrites = false

    /** The config dump ends with ConfigComplete. */
    var completesDump = true

    /** An admin get_channel is answered with the settings passkey. */
    var handsOverPasskey = true

    /** The passkey it hands over. */
    val passkey = byteArrayOf(9, 8, 7, 6)

    /** Every ToRadio written to it, oldest first. */
    val written = mutableListOf<ByteArray>()

    private val queue = ArrayDeque<ByteArray>()
    private var packetId = 0L
    private val _state = MutableStateFlow<RadioPipe.State>(RadioPipe.State.Closed)
    override val state: StateFlow<RadioPipe.State> = _state.asStateFlow()
    private val _fromNum = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    override val fromNum: Flow<Unit> = _fromNum.asSharedFlow()

    override fun open() { _state.value = RadioPipe.State.Connected }

    override fun close() { _state.value = RadioPipe.State.Closed }

    override suspend fun read(): ByteArray? = synchronized(queue) { queue.removeFirstOrNull() }

    override suspend fun write(toRadio: ByteArray): Boolean {
        if (refusesWrites) return false
        synchronized(written) { written += toRadio }
        val toRadioFields = MeshtasticProto.fields(toRadio)
        (toRadioFields[3] as Long?)?.let { dump(it) }
        val mesh = toRadioFields[1] as? ByteArray ?: return true
        val (to, port, payload) = MeshtasticProto.parseToRadioPacket(toRadio)!!
        val meshFields = MeshtasticProto.fields(mesh)
        val id = meshFields[6] as Long? ?: 0L
        // Any admin request to itself carrying field 1 gets channel 0 and the passkey back; the
        // requested index is ignored, whereas a real radio returns the channel asked for.
        if (port == MeshtasticProto.PORT_ADMIN && to == nodeNum && handsOverPasskey &&
            MeshtasticProto.fields(payload)[1] != null) {
            val answer = message { writeByteArray(2, channel()); writeByteArray(101, passkey) }
            queuePacket(nodeNum, nodeNum, MeshtasticProto.PORT_ADMIN, decoded(MeshtasticProto.PORT_ADMIN, answer, id))
        }
        // Answers at once with error 0, as if delivered; a real radio reports only once the mesh
        // replies, and may report failure.
        if (meshFields[10] == 1L && to != nodeNum && to != MeshtasticProto.BROADCAST) {
            val receipt = message { writeEnum(3, 0) }
            queuePacket(to, nodeNum, MeshtasticProto.PORT_ROUTING, decoded(MeshtasticProto.PORT_ROUTING, receipt, id))
        }
        return true
    }

    /**
     * A packet from another radio: [payload] decoded on [port], or [encrypted] bytes it can't read;
     * [hopStart] 0 leaves the hop fields out, as old firmware does.
     */
    fun hear(
        from: Long, port: Int, payload: ByteArray, to: Long = MeshtasticProto.BROADCAST,
        encrypted: Boolean = false, hopStart: Int = 0, hopLimit: Int = 0, snr: Float? = null, rssi: Int? = null,
    ) {
        queuePacket(from, to, port, if (encrypted) null else decoded(port, payload, 0), payload, hopStart, hopLimit, snr, rssi)
    }

    /** The radio restarts and says so. */
    fun reboot() = push(message { writeBool(8, true) })

    // A short, fixed dump; a real radio sends more channels, configs and module configs before
    // ConfigComplete.
    private fun dump(id: Long) {
        push(fromRadio(3, message { writeUInt32(1, nodeNum.toInt()) }))
        push(fromRadio(4, nodeInfo(nodeNum, longName, shortName, publicKey, position, battery, 0)))
        others.forEach { push(fromRadio(4, nodeInfo(it.num, it.longName, it.shortName, null, null, null, it.lastHeardSec))) }
        push(fromRadio(10, channel()))
        push(fromRadio(5, message { writeByteArray(6, message { if (region != 0) writeEnum(7, region) }) }))
        push(fromRadio(5, message { writeByteArray(2, message { writeUInt32(1, positionSecs) }) }))
        push(fromRadio(9, message { writeByteArray(6, message { writeUInt32(1, telemetrySecs) }) }))
        if (completesDump) push(message { writeUInt32(7, id.toInt()) })
    }

    private fun channel() = message {
        writeUInt32(1, 0)
        writeByteArray(2, message {
            writeByteArray(2, channelPsk)
            writeString(3, channelName)
            writeByteArray(7, message { writeUInt32(1, positionPrecision) })
        })
        writeEnum(3, 1)
    }

    private fun nodeInfo(
        num: Long, long: String, short: String, key: ByteArray?,
        position: MeshtasticProto.NodePosition?, battery: MeshtasticProto.Battery?, lastHeardSec: Long,
    ) = message {
        writeUInt32(1, num.toInt())
        writeByteArray(2, user(MeshtasticProto.nodeId(num), long, short, key))
        position?.let { writeByteArray(3, position(it)) }
        writeFixed32(5, lastHeardSec.toInt())
        battery?.let { writeByteArray(6, deviceMetrics(it)) }
    }

    private fun decoded(port: Int, payload: ByteArray, requestId: Long) = message {
        writeEnum(1, port)
        writeByteArray(2, payload)
        if (requestId != 0L) writeFixed32(6, requestId.toInt())
    }

    private fun queuePacket(
        from: Long, to: Long, port: Int, decoded: ByteArray?, encrypted: ByteArray = ByteArray(0),
        hopStart: Int = 0, hopLimit: Int = 0, snr: Float? = null, rssi: Int? = null,
    ) = push(fromRadio(2, message {
        writeFixed32(1, from.toInt())
        writeFixed32(2, to.toInt())
        if (decoded != null) writeByteArray(4, decoded) else writeByteArray(5, encrypted)
        writeFixed32(6, (++packetId).toInt())
        snr?.let { writeFloat(8, it) }
        if (hopStart > 0) { writeUInt32(9, hopLimit); writeUInt32(15, hopStart) }
        rssi?.let { writeInt32(12, it) }
    }))

    /** A FromRadio whose [field] holds the message [inner]. */
    private fun fromRadio(field: Int, inner: ByteArray) = message { writeByteArray(field, inner) }

    private fun push(fromRadio: ByteArray) {
        synchronized(queue) { queue.addLast(fromRadio) }
        _fromNum.tryEmit(Unit)
    }

    companion object {
        /** Encodes what [write] puts into a CodedOutputStream. */
        fun message(write: CodedOutputStream.() -> Unit): ByteArray {
            val bytes = ByteArrayOutputStream()
            CodedOutputStream.newInstance(bytes).apply(write).flush()
            return bytes.toByteArray()
        }

        /** A User: id, long and short name, and the public key when there is one. */
        fun user(id: String, long: String, short: String, key: ByteArray? = null) = message {
            writeString(1, id); writeString(2, long); writeString(3, short)
            key?.let { writeByteArray(8, it) }
        }

        /** A Position: latitude and longitude ×1e7, altitude and fix time. */
        fun position(p: MeshtasticProto.NodePosition) = message {
            writeSFixed32(1, Math.round(p.lat * 1e7).toInt())
            writeSFixed32(2, Math.round(p.lon * 1e7).toInt())
            p.altitudeM?.let { writeInt32(3, it) }
            writeFixed32(4, p.timeSec.toInt())
        }

        /** DeviceMetrics: battery level and voltage. */
        fun deviceMetrics(b: MeshtasticProto.Battery) = message {
            writeUInt32(1, b.level)
            b.voltage?.let { writeFloat(2, it) }
        }

        /** A Telemetry message carrying [b] as its device metrics. */
        fun telemetry(b: MeshtasticProto.Battery) = message { writeByteArray(2, deviceMetrics(b)) }
    }
}
