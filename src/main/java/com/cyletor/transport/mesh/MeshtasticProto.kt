package com.cyletor.transport.mesh

import java.io.ByteArrayOutputStream

/** Minimal hand-rolled protobuf encoding/decoding of the Meshtastic radio
 *  messages this app sends and consumes. */
object MeshtasticProto {
    const val PORT_TEXT = 1
    const val PORT_POSITION = 3
    const val PORT_NODEINFO = 4
    const val PORT_ROUTING = 5   // delivery receipts (want_ack → routing ack)
    const val PORT_ADMIN = 6     // remote admin (config/channel writes)
    const val PORT_WAYPOINT = 8  // map annotations shared over the mesh
    const val PORT_TELEMETRY = 67 // telemetry module (device metrics etc.)
    const val PORT_PRIVATE_APP = 256   // TopoKin packets

    const val MODULE_TELEMETRY = 6
    const val REGION_US = 1
    const val PRECISE = 32
    const val CONFIG_DEVICE = 1
    const val CONFIG_SECURITY = 8
    const val MODULE_EXTNOTIF = 3
    const val GET_DEVICE_CONFIG = 0
    const val GET_EXTNOTIF_CONFIG = 2
    const val DATA_PAYLOAD_LEN = 233
    /**
     * The all-ones 32-bit node number, the same value packet() uses as its default destination.
     */
    const val BROADCAST = 0xFFFFFFFFL

    /** Human-readable description of what each portnum carries. */
    val PORT_NAMES = mapOf(
        PORT_TEXT to "a text message", PORT_POSITION to "a position", PORT_NODEINFO to "its name",
        PORT_ROUTING to "a delivery receipt", PORT_ADMIN to "a settings message",
        PORT_WAYPOINT to "a waypoint", PORT_TELEMETRY to "telemetry (battery, sensors)",
        70 to "a traceroute", 71 to "neighbor info", PORT_PRIVATE_APP to "a TopoKin packet",
    )

    data class NodePosition(
        val lat: Double,
        val lon: Double,
        val altitudeM: Int?,
        /** Device-reported fix time (epoch seconds). */
        val timeSec: Long,
    )

    /** Device battery from telemetry module metrics — field 1 (level) and 2
     *  (voltage). Level > 100 means external power ("plugged in"). */
    data class Battery(val level: Int, val voltage: Float?) {
        // level 101, for example, means external power; percent then clamps it to 100.
        val pluggedIn get() = level > 100
        val percent get() = level.coerceIn(0, 100)
    }

    /** User info from a NODEINFO_APP payload. */
    data class NodeUser(val id: String, val longName: String, val shortName: String, val publicKey: ByteArray? = null)

    /** Buzzer/ringtone settings expressed as config field overrides. */
    data class Sound(val on: Boolean, val ringSecs: Int, val ringtone: String) {
        /**
         * Only field 14 varies (ringSecs); the other listed fields are always 1, whatever on is.
         */
        val notificationOverrides: Map<Int, Long>
            get() = mapOf(
                1 to 1L, 7 to 1L, 5 to 1L, 11 to 1L, 6 to 1L, 13 to 1L,
                14 to ringSecs.toLong(),
            )
        /**
         * Field 13 is inverted relative to on: 0 when sound is on, 1 when off.
         */
        val deviceOverrides: Map<Int, Long>
            get() = mapOf(13 to if (on) 0L else 1L)
    }

    sealed interface FromRadio {
        data class MyInfo(val nodeNum: Long) : FromRadio
        /** Mesh packet received from (or decoded off) the radio. */
        data class Packet(
            val from: Long, val to: Long, val channel: Int,
            val portnum: Int, val payload: ByteArray, val id: Long,
            /** True when the packet arrived encrypted: [payload] is then the
             *  undecoded field 5 ciphertext. */
            val encrypted: Boolean,
            /** Last-hop radio stats off the device: receiving SNR in dB and
             *  RSSI in dBm (absent → null). */
            val rxSnr: Float?,
            val rxRssi: Int?,
            /** Remaining hop limit on ARRIVAL: equals the sender's configured
             *  hop_limit when heard direct, lower the more rebroadcasts it
             *  travelled → hops taken = hopStart − hopLimit. */
            val hopLimit: Int,
            /** The sender's starting hop_limit — 0 when the firmware
             *  omitted it. */
            val hopStart: Int,
            /** The request_id of the decoded Data (field 6): on a routing
             *  receipt, the packet id of the message it refers to.
             *  0 = no reference. */
            val requestId: Long = 0,
        ) : FromRadio
        /** Node database entry (NODEINFO_APP). */
        data class NodeInfo(
            val num: Long, val user: NodeUser?, val position: NodePosition?,
            val snr: Float?, val lastHeardSec: Long,
            /** Device metrics reported for this node (null = none). */
            val battery: Battery? = null,
        ) : FromRadio
        data class ConfigComplete(val id: Long) : FromRadio
        /** config oneof section (FromRadio field 5). */
        data class ConfigSection(val field: Int, val bytes: ByteArray) : FromRadio
        /** moduleConfig oneof section (FromRadio field 9). [bytes] is the
         *  inner section message. */
        data class ModuleConfigSection(val field: Int, val bytes: ByteArray) : FromRadio
        /** Channel (FromRadio field 10). */
        data class Channel(val info: ChannelInfo) : FromRadio
        /** A queue-status packet (QueueStatus, FromRadio field 11). */
        data class QueueStatus(
            val res: Int, val free: Int, val maxlen: Int, val packetId: Long,
        ) : FromRadio
        /** Reboot notification. */
        data object Rebooted : FromRadio
        data class Other(val field: Int) : FromRadio
    }

    /** want_config_id: request the full config dump tagged with [id]. */
    fun wantConfig(id: Long): ByteArray =
        Writer().varint(3, id).bytes()

    /** A ToRadio carrying [payload] as the decoded Data of a MeshPacket. */
    fun packet(
        payload: ByteArray, id: Long, channel: Int = 0, hopLimit: Int = 3,
        to: Long = BROADCAST, portnum: Int = PORT_PRIVATE_APP,
        wantResponse: Boolean = false,
        /** Ask for an on-air delivery ack (routing receipt). */
        wantAck: Boolean = false,
        /** Direct message → PKI: the packet is flagged pki_encrypted so it is
         *  encrypted with the recipient's public key. */
        pki: Boolean = false,
    ): ByteArray {
        // Data: portnum (1), payload (2), and want_response (3) only when requested.
        val data = Writer().varint(1, portnum.toLong()).bytes(2, payload)
            .apply { if (wantResponse) varint(3, 1) } // app-level want_response
            .bytes()
        // The channel is left out when it is 0 (the proto3 default). to and id are fixed32, so
        // only their low 32 bits go out.
        val mesh = Writer().fixed32(2, to)
            .apply { if (channel != 0) varint(3, channel.toLong()) }
            .bytes(4, data)
            .fixed32(6, id)
            .varint(9, hopLimit.toLong())
            .apply { if (wantAck) varint(10, 1) }
            .apply { if (pki) varint(17, 1) }
            .bytes()
        // ToRadio field 1 wraps the MeshPacket.
        return Writer().bytes(1, mesh).bytes()
    }

    /** Routing error_reason (field 3) of a routing payload, or null. */
    fun routingError(b: ByteArray): Int? = Reader(b).varints()[3]?.toInt()

    /** A decoded inbound FromRadio, reduced to what TopoKin acts on. Other
     *  message kinds ([Other]) are common and ignorable; null when the
     *  message carries no payload variant. */
    fun parseFromRadio(b: ByteArray): FromRadio? {
        var result: FromRadio? = null
        // Every top-level field replaces result. The last payload-variant field in the message
        // decides what is returned, and a message with only field 1 returns null.
        Reader(b).forEach { field, v ->
            result = when (field) {
                // The id field must not overwrite a variant that was already parsed.
                1 -> result // FromRadio.id: keeps what was parsed so far
                2 -> parsePacket(v as ByteArray)
                // my_node_num is field 1; 0 when absent.
                3 -> FromRadio.MyInfo(Reader(v as ByteArray).varints()[1] ?: 0L)
                4 -> parseNodeInfo(v as ByteArray)
                // Raw section bytes so the applier routes them through the
                // same wire parser whether they arrived here or as an admin
                // get_*_response.
                5 -> Reader(v as ByteArray).first()?.let { (f, body) ->
                    FromRadio.ConfigSection(f, body as? ByteArray ?: ByteArray(0))
                } ?: FromRadio.Other(5)
                // The id from wantConfig, echoed back to mark the end of the config dump.
                7 -> FromRadio.ConfigComplete(v as Long)
                8 -> FromRadio.Rebooted
                9 -> Reader(v as ByteArray).first()?.let { (f, body) ->
                    FromRadio.ModuleConfigSection(f, body as? ByteArray ?: ByteArray(0))
                } ?: FromRadio.Other(9)
                10 -> FromRadio.Channel(parseChannel(v as ByteArray))
                // Any missing QueueStatus field reads as 0.
                11 -> Reader(v as ByteArray).varints().let {
                    FromRadio.QueueStatus(
                        (it[1] ?: 0L).toInt(), (it[2] ?: 0L).toInt(),
                        (it[3] ?: 0L).toInt(), it[4] ?: 0L,
                    )
                }
                else -> FromRadio.Other(field)
            }
        }
        return result
    }

    /** Destination, portnum and payload of an encoded ToRadio packet, or null
     *  when it carries no MeshPacket. */
    internal fun parseToRadioPacket(b: ByteArray): Triple<Long, Int, ByteArray>? {
        var mesh: ByteArray? = null
        // If field 1 repeats, the last MeshPacket wins.
        Reader(b).forEach { f, v -> if (f == 1) mesh = v as ByteArray }
        // A MeshPacket with missing fields yields destination 0, port 0 and an empty payload
        // rather than null.
        var to = 0L; var port = 0; var payload = ByteArray(0)
        val m = mesh ?: return null
        Reader(m).forEach { f, v ->
            when (f) {
                // "to" is a fixed32 read unsigned, so a broadcast comes back as 0xFFFFFFFF and
                // compares equal to BROADCAST.
                2 -> to = v as Long
                4 -> Reader(v as ByteArray).forEach { df, dv ->
                    when (df) {
                        1 -> port = (dv as Long).toInt()
                        2 -> payload = dv as ByteArray
                    }
                }
            }
        }
        return Triple(to, port, payload)
    }

    /** Every top-level field of [b] (the last occurrence wins). */
    internal fun fields(b: ByteArray): Map<Int, Any> =
        buildMap<Int, Any> { Reader(b).forEach { f, v -> put(f, v) } }

    /** All length-delimited occurrences of [field] in [b]. */
    fun repeatedBytes(b: ByteArray, field: Int): List<ByteArray> =
        buildList { Reader(b).forEach { f, v -> if (f == field && v is ByteArray) add(v) } }

    /** The scalar (varint / fixed) fields of [b]. */
    fun scalars(b: ByteArray): Map<Int, Long> = Reader(b).varints()

    // Remote admin: AdminMessage payloads (port 6). Writes carry the session
    // passkey (field 101).
    object Admin {
        private const val PASSKEY = 101 // AdminMessage.session_passkey field

        // The wire value is the slot plus one, e.g. slot 0 is requested as 1.
        fun getChannel(index: Int): ByteArray =
            Writer().varint(1, index + 1L).bytes()

        fun beginEdit(passkey: ByteArray): ByteArray =
            Writer().varint(64, 1).bytes(PASSKEY, passkey).bytes()

        fun commitEdit(passkey: ByteArray): ByteArray =
            Writer().varint(65, 1).bytes(PASSKEY, passkey).bytes()

        /** set_channel: write one slot (name/psk/precision); the role is
         *  always written as 1. */
        fun setChannel(
            index: Int, psk: ByteArray, name: String,
            precision: Int, passkey: ByteArray,
        ): ByteArray {
            // ModuleSettings field 1 = position_precision, nested as ChannelSettings field 7.
            val ms = Writer().varint(1, precision.toLong()).bytes() // module_settings.position_precision
            val settings = Writer()
                .bytes(2, psk).bytes(3, name.encodeToByteArray())
                .bytes(7, ms).bytes()
            val ch = Writer()
                .varint(1, index.toLong())
                .bytes(2, settings)
                .varint(3, 1) // role
                .bytes()
            return Writer().bytes(33, ch).bytes(PASSKEY, passkey).bytes()
        }

        /** set_config: write a config section (field = the Config oneof
         *  number, e.g. [CONFIG_DEVICE]). The radio's current section bytes
         *  are carried verbatim; touched fields append as overrides, so the
         *  later occurrence wins on decode. Never built from scratch. */
        fun setConfig(
            section: Int, current: ByteArray,
            overrides: Map<Int, Long>, passkey: ByteArray,
        ): ByteArray {
            // The current section bytes go first so that fields this app never touches survive
            // unchanged. Scalar overrides appended after them win, because protobuf keeps the last
            // occurrence.
            val w = Writer().raw(current)
            // mapOf keeps insertion order, so overrides are written in the order they were
            // declared.
            for ((f, v) in overrides) w.varint(f, v)
            val body = w.bytes()
            return Writer()
                .bytes(34, Writer().bytes(section, body).bytes())
                .bytes(PASSKEY, passkey).bytes()
        }

        // Messages are joined with '|', so a '|' inside a message splits it into two.
        fun setCannedMessages(messages: List<String>, passkey: ByteArray): ByteArray =
            Writer()
                .bytes(36, messages.joinToString("|").encodeToByteArray())
                .bytes(PASSKEY, passkey).bytes()

        fun getConfig(type: Int): ByteArray =
            Writer().varint(5, type.toLong()).bytes()

        fun getModuleConfig(type: Int): ByteArray =
            Writer().varint(7, type.toLong()).bytes()

        /** set_owner: write long/short name via the owner message
         *  (payload_variant field 32). */
        fun setOwner(longName: String, shortName: String, passkey: ByteArray): ByteArray =
            Writer()
                .bytes(32, Writer()
                    .bytes(2, utf8Max(longName, 24))
                    .bytes(3, utf8Max(shortName, 4))
                    .bytes())
                .bytes(PASSKEY, passkey).bytes()

        /** set_ringtone: set the device's RTTTL melody. */
        fun setRingtone(rtttl: String, passkey: ByteArray): ByteArray =
            Writer().bytes(37, rtttl.encodeToByteArray()).bytes(PASSKEY, passkey).bytes()

        /** set_config with raw-byte overrides — same never-rebuild rule as
         *  [setConfig]: untouched wire bytes survive verbatim, each override
         *  appends as a new field. */
        fun setConfigBytes(
            section: Int, current: ByteArray,
            add: List<Pair<Int, ByteArray>>, passkey: ByteArray,
        ): ByteArray {
            val w = Writer().raw(current)
            // Appended length-delimited values follow protobuf merge rules: a repeated string or
            // bytes field gains an entry, a singular one is replaced by the later value, and an
            // embedded message merges field by field into the earlier one.
            for ((f, v) in add) w.bytes(f, v)
            val body = w.bytes()
            return Writer()
                .bytes(34, Writer().bytes(section, body).bytes())
                .bytes(PASSKEY, passkey).bytes()
        }

        /** Section number and inner bytes of the first field inside the
         *  [responseField] response of an admin message, or null when the
         *  message has no such response. */
        fun section(admin: ByteArray, responseField: Int): Pair<Int, ByteArray>? {
            // If several matching responses appear, the last one wins.
            var out: Pair<Int, ByteArray>? = null
            Reader(admin).forEach { f, v ->
                if (f == responseField && v is ByteArray) {
                    Reader(v).first()?.let { (sf, body) ->
                        out = sf to (body as? ByteArray ?: ByteArray(0))
                    }
                }
            }
            return out
        }

        /** set_module_config: raw module section under ModuleConfig.config. */
        fun setModuleConfig(
            section: Int, current: ByteArray,
            overrides: Map<Int, Long>, passkey: ByteArray,
        ): ByteArray {
            val w = Writer().raw(current)
            for ((f, v) in overrides) w.varint(f, v)
            val body = w.bytes()
            return Writer()
                .bytes(35, Writer().bytes(section, body).bytes())
                .bytes(PASSKEY, passkey).bytes()
        }

        /** The session passkey from an admin response (field 101), or null. */
        fun passkey(admin: ByteArray): ByteArray? {
            var k: ByteArray? = null
            // If field 101 repeats, the last passkey wins.
            Reader(admin).forEach { f, v -> if (f == PASSKEY && v is ByteArray) k = v }
            return k
        }
    }

    // Hand-rolled proto3 wire decode for the few messages we consume.
    private class Reader(private val b: ByteArray) {
        private var i = 0
        private fun raw(): Long {
            var shift = 0; var v = 0L
            // Varints are little-endian 7-bit groups and a clear high bit ends the value, e.g.
            // 0xAC 0x02 → 0x2C + (0x02 shl 7) = 300. Input that ends mid-varint throws rather than
            // returning a partial value.
            while (true) { val c = b[i++].toInt() and 0xFF; v = v or ((c and 0x7F).toLong() shl shift); if (c and 0x80 == 0) return v; shift += 7 }
        }
        /**
         * Little-endian over n bytes. The bytes are masked before shifting, so high bytes never
         * sign-extend.
         */
        private fun fixed(n: Int): Long { var v = 0L; for (k in 0 until n) v = v or ((b[i + k].toLong() and 0xFF) shl (8 * k)); i += n; return v }
        /** Walk fields in order: (field number, value) — Long for wire types
         *  0/1/5, raw bytes for 2. Any other wire type throws. */
        fun forEach(each: (Int, Any) -> Unit) {
            while (i < b.size) {
                // The low 3 bits are the wire type and the rest is the field number, e.g. tag 0x12
                // → field 2, wire type 2.
                val tag = raw(); val field = (tag ushr 3).toInt()
                val value: Any = when ((tag and 7).toInt()) {
                    0 -> raw()                                        // varint
                    1 -> fixed(8)                                     // 64-bit
                    // A length running past the end of the buffer throws instead of truncating.
                    2 -> { val n = raw().toInt(); b.copyOfRange(i, i + n).also { _ -> i += n } }
                    5 -> fixed(4)                                     // 32-bit
                    else -> throw IllegalArgumentException("unsupported wire type in field $field")
                }
                each(field, value)
            }
        }
        fun varints(): Map<Int, Long> =
            buildMap<Int, Long> {
                // Fixed32 and fixed64 fields are Longs too, so they land here alongside varints.
                // Where a field number repeats, the last occurrence wins.
                this@Reader.forEach { f, v -> if (v is Long) put(f, v) }
            }
        /**
         * Only the first field is kept, but the whole message is still walked, so a bad wire type
         * later in it still throws.
         */
        fun first(): Pair<Int, Any>? {
            var r: Pair<Int, Any>? = null
            forEach { f, v -> if (r == null) r = f to v }
            return r // scalars AND length-delimited bytes (config payloads)
        }
    }

    fun parseUser(b: ByteArray): NodeUser {
        var id = ""; var long = ""; var short = ""; var key: ByteArray? = null
        Reader(b).forEach { f, v ->
            when (f) { 1 -> id = (v as ByteArray).decodeToString(); 2 -> long = (v as ByteArray).decodeToString()
                3 -> short = (v as ByteArray).decodeToString(); 8 -> key = v as ByteArray }
        }
        return NodeUser(id, long, short, key)
    }

    /** DeviceMetrics sub-message: level(1) + voltage(2, fixed32 float). */
    fun parseDeviceMetrics(b: ByteArray): Battery? {
        var level: Int? = null; var volt: Float? = null
        Reader(b).forEach { f, v ->
            when (f) {
                1 -> level = (v as Long).toInt()
                // The fixed32 low 32 bits are IEEE-754 float bits, not a number to convert.
                2 -> volt = Float.fromBits((v as Long).toInt())
            }
        }
        // Without a level there is no Battery, even if a voltage was present.
        return level?.let { Battery(it, volt) }
    }

    /** TelemetryMessage: DeviceMetrics device_metrics = 2. */
    fun parseTelemetry(b: ByteArray): Battery? {
        var out: Battery? = null
        // Non-bytes occurrences of field 2 are ignored; of several device_metrics, the last wins.
        Reader(b).forEach { f, v -> if (f == 2 && v is ByteArray) out = parseDeviceMetrics(v) }
        return out
    }

    /** NodeInfo: num(1) user(2) position(3) snr(4, float) last_heard(5)
     *  device_metrics(6). */
    private fun parseNodeInfo(b: ByteArray): FromRadio.NodeInfo {
        var num = 0L; var user: NodeUser? = null; var pos: NodePosition? = null
        var snr: Float? = null; var heard = 0L; var battery: Battery? = null
        Reader(b).forEach { f, v ->
            when (f) {
                1 -> num = v as Long
                2 -> user = parseUser(v as ByteArray)
                3 -> pos = parsePosition(v as ByteArray)
                // SNR is a fixed32 float, so its bits are reinterpreted the same way.
                4 -> snr = Float.fromBits((v as Long).toInt())
                5 -> heard = v as Long
                6 -> battery = parseDeviceMetrics(v as ByteArray)
            }
        }
        return FromRadio.NodeInfo(
            num = num,
            user = user,
            position = pos,
            snr = snr,
            lastHeardSec = heard,
            battery = battery,
        )
    }

    /** MeshPacket: decoded Data (4) or encrypted bytes (5) plus routing and
     *  last-hop radio fields. */
    private fun parsePacket(b: ByteArray): FromRadio.Packet {
        var from = 0L; var to = 0L; var channel = 0; var id = 0L
        var portnum = 0; var payload = ByteArray(0); var encrypted = false
        var requestId = 0L; var snr: Float? = null; var rssi: Int? = null
        var hopLimit = 0; var hopStart = 0
        Reader(b).forEach { f, v ->
            when (f) {
                1 -> from = v as Long
                2 -> to = v as Long
                3 -> channel = (v as Long).toInt()
                4 -> Reader(v as ByteArray).forEach { df, dv ->
                    when (df) {
                        1 -> portnum = (dv as Long).toInt()
                        2 -> payload = dv as ByteArray
                        6 -> requestId = dv as Long
                    }
                }
                // Once field 5 is seen, encrypted stays true even if a field 4 comes after it and
                // replaces the payload.
                5 -> { encrypted = true; payload = v as ByteArray }
                6 -> id = v as Long
                8 -> snr = Float.fromBits((v as Long).toInt())
                // hopStart is 0 when omitted, so hopStart − hopLimit is only meaningful when it is
                // non-zero. Example: start 3, arrived with 1 → 2 hops.
                9 -> hopLimit = (v as Long).toInt()
                // Negative dBm is sign-extended the same way, so toInt() keeps values such as -90.
                12 -> rssi = (v as Long).toInt()
                15 -> hopStart = (v as Long).toInt()
            }
        }
        return FromRadio.Packet(
            from, to, channel, portnum, payload, id, encrypted,
            snr, rssi, hopLimit, hopStart, requestId,
        )
    }

    /** Our 8-hex display form of a node number, e.g. 0x000000e5 → "!000000e5". */
    fun nodeId(num: Long): String = "!%08x".format(num and 0xFFFFFFFFL)

    // waypoint: 1=id 2=latitude_i(sfixed32) 3=longitude_i(sfixed32)
    // 4=expire(epoch secs) 6=name 7=description 8=icon(fixed32)
    fun waypoint(
        id: Long, lat: Double, lon: Double, expireSec: Long, name: String,
        description: String = "", icon: Int = 0,
    ): ByteArray {
        val w = Writer()
            .varint(1, id and 0xFFFFFFFFL)
            .fixed32(2, Math.round(lat * 1e7).toInt().toLong() and 0xFFFFFFFFL)  // sfixed32
            .fixed32(3, Math.round(lon * 1e7).toInt().toLong() and 0xFFFFFFFFL)  // sfixed32
            .varint(4, expireSec)
            .bytes(6, utf8Max(name, 29))
        // A blank description is left out entirely; a non-blank one is trimmed and capped at 99
        // UTF-8 bytes.
        if (description.isNotBlank()) w.bytes(7, utf8Max(description, 99))
        // Icon 0 is treated as "no icon" and not written.
        if (icon != 0) w.fixed32(8, icon.toLong())     // icon: fixed32
        return w.bytes()
    }

    data class ChannelInfo(val index: Int, val role: Int, val psk: ByteArray, val name: String,
        val positionPrecision: Int,
    ) {
        /**
         * A PSK of 0 bytes means no key; 1 byte selects the default key.
         */
        val isPublic get() = psk.size <= 1  // 0 = none, 1 = default key
    }

    /** Channel message (FromRadio field 10) → index, role, PSK, name and
     *  position precision. */
    fun parseChannel(b: ByteArray): ChannelInfo {
        var index = 0; var role = 0; var psk = ByteArray(0); var name = ""; var prec = 0
        Reader(b).forEach { f, v ->
            when (f) {
                1 -> index = (v as Long).toInt()                 // Channel.index
                3 -> role = (v as Long).toInt()                  // Channel.role
                2 -> Reader(v as ByteArray).forEach { sf, sv ->  // Channel.settings
                    when (sf) {
                        2 -> psk = sv as ByteArray               // ChannelSettings.psk
                        3 -> name = (sv as ByteArray).decodeToString()
                        // module_settings (field 7, ModuleSettings) → position_precision (1)
                        7 -> prec = Reader(sv as ByteArray).varints()[1]?.toInt() ?: 0
                    }
                }
            }
        }
        return ChannelInfo(index, role, psk, name, prec)
    }

    /** Position(sub-message): latitude_i(1) + longitude_i(2), both sfixed32
     *  ×1e-7 degrees, altitude(3) and time(4). 0/0 = the device's "no fix"
     *  sentinel. */
    fun parsePosition(b: ByteArray): NodePosition? {
        var latI: Int? = null; var lonI: Int? = null
        var alt: Int? = null; var time = 0L
        Reader(b).forEach { f, v ->
            when (f) {
                // Fixed32 values come back as unsigned Longs, so toInt() restores the sfixed32
                // sign: a read value of 3839967296 becomes -455000000, which is -45.5° after the
                // /1e7 below.
                1 -> latI = (v as Long).toInt()
                2 -> lonI = (v as Long).toInt()
                // A negative int32 arrives as a sign-extended 64-bit varint, and toInt() recovers
                // it, e.g. -5 m stays -5.
                3 -> alt = (v as Long).toInt()              // altitude: plain int32
                4 -> time = v as Long
            }
        }
        val lat = latI ?: return null
        val lon = lonI ?: return null
        // 0/0 is treated as "no fix", so a real fix at exactly 0°,0° is also dropped.
        if (lat == 0 && lon == 0) return null
        return NodePosition(lat / 1e7, lon / 1e7, alt, time)
    }

    /** UTF-8 bytes of the trimmed [s], shortened by whole characters to at
     *  most [max] bytes (e.g. long name 24, short name 4). */
    fun utf8Max(s: String, max: Int): ByteArray {
        var t = s.trim()
        while (t.toByteArray(Charsets.UTF_8).size > max) {
            // A trailing surrogate pair is dropped as one unit so no lone high surrogate is left.
            // Example: "héllo" with max 2 → "h", since "hé" is 3 bytes.
            t = t.dropLast(if (t.length >= 2 && t.last().isLowSurrogate()) 2 else 1)
        }
        return t.toByteArray(Charsets.UTF_8)
    }

    // Hand-rolled proto3 wire encode for the fields we emit: varint + fixed32
    // + length-delimited only.
    private class Writer {
        private val out = ByteArrayOutputStream()
        private fun raw(v: Long) {
            var x = v
            // Writing uses ushr, so a negative Long encodes as a full 10-byte varint. A value like
            // 300 encodes as 0xAC 0x02.
            while (true) { if (x and 0x7F.inv().toLong() == 0L) { out.write(x.toInt()); return } ; out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        }
        fun varint(field: Int, v: Long) = apply { raw((field shl 3).toLong()); raw(v) }
        /**
         * Little-endian; only the low 4 bytes of v are written.
         */
        fun fixed32(field: Int, v: Long) = apply { raw(((field shl 3) or 5).toLong()); for (k in 0..3) out.write(((v ushr (8 * k)) and 0xFF).toInt()) }
        fun bytes(field: Int, v: ByteArray) = apply { raw(((field shl 3) or 2).toLong()); raw(v.size.toLong()); out.write(v) }
        /** Appends already-encoded fields verbatim. */
        fun raw(encoded: ByteArray) = apply { out.write(encoded) }
        fun bytes() = out.toByteArray()
    }
}
