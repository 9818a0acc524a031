/*
 * Runs a Meshtastic radio link over a RadioPipe. start() launches three triggers that react to
 * pipe state, to fromNum notifications and to a 15-second poll, and each of them leads to drain().
 * drain() reads FromRadio messages under a mutex and hands them to handle(). handle() fills the
 * shared state (myNode, the config and module config maps, channels, heard nodes, own battery,
 * position, name and key) and moves the status to UP when the ConfigComplete for the current
 * configId arrives. onPacket splits mesh packets into those from our own radio and those from
 * others, and feeds the acks, texts and received flows and the log. Every sending method needs
 * status UP; setUp also needs myNode and the config sections captured during the handshake, and it
 * fetches a passkey before writing any admin message.
 */
package com.cyletor.transport.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random

/**
 * The Meshtastic MeshLink, over a RadioPipe.
 *
 * State machine: OFF → CONNECTING when started → UP once the radio has
 * finished answering the "want config" handshake (the drain ends with
 * ConfigComplete) → DOWN if the request fails or ConfigComplete never comes.
 * A radio restart runs the handshake again. send() refuses unless UP.
 *
 * Drains are serialized by a mutex. myNode comes from MyInfo.
 */
class MeshtasticLink(
    private val pipe: RadioPipe,
    private val scope: CoroutineScope,
    private val channel: Int = 0,
    private val random: Random = Random.Default,
    internal val log: RadioLog = RadioLog(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : MeshLink {

    // Starts OFF. start() moves it to CONNECTING, handshake() and handle() move it to UP or DOWN,
    // and stop() sets it back to OFF.
    private val _status = MutableStateFlow(LinkStatus.OFF)
    override val status: StateFlow<LinkStatus> = _status.asStateFlow()
    // A short user-facing reason for the last DOWN. handshake() clears it on each attempt, and
    // ConfigComplete clears it again.
    private val _problem = MutableStateFlow<String?>(null)
    override val problem: StateFlow<String?> = _problem.asStateFlow()

    // TopoKin payloads from other radios. The 64 extra slots let emit() return without waiting
    // while collectors lag. With no collector at all, values are dropped.
    private val _received = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val received: Flow<ByteArray> = _received.asSharedFlow()

    // Node number of our own radio, from MyInfo. While it is null, every packet counts as coming
    // from another radio, and heard() accepts any number.
    @Volatile
    var myNode: Long? = null
        private set

    /** Routing ACKs for messages that asked to be acknowledged. */
    data class Ack(val packetId: Long, val from: Long, val error: Int)
    // Filled with tryEmit, so an ack is dropped rather than blocking the drain when 16 buffered
    // acks are still uncollected.
    private val _acks = MutableSharedFlow<Ack>(extraBufferCapacity = 16)
    val acks: Flow<Ack> = _acks.asSharedFlow()

    /** Text messages heard from other radios. */
    data class Text(val from: Long, val to: Long, val packetId: Long, val text: String)
    // Filled with emit(), which suspends the drain when collectors fall 16 texts behind.
    private val _texts = MutableSharedFlow<Text>(extraBufferCapacity = 16)
    val texts: Flow<Text> = _texts.asSharedFlow()

    // Other radios by node number. heard() replaces the whole map on each update and refuses
    // myNode once that is known.
    private val _heard = MutableStateFlow<Map<Long, HeardNode>>(emptyMap())
    val heardNodes: StateFlow<Map<Long, HeardNode>> = _heard.asStateFlow()

    /** The radio's channels by index: channel 0 is the primary. */
    private val _channels = MutableStateFlow<Map<Int, MeshtasticProto.ChannelInfo>>(emptyMap())
    // Merged one entry at a time as Channel messages arrive, so a later message with the same
    // index replaces the earlier one. setUp reads index 0.
    val channels: StateFlow<Map<Int, MeshtasticProto.ChannelInfo>> = _channels.asStateFlow()

    /** The radio's config and module config sections, by field number, as it sent them. */
    private val config = HashMap<Int, ByteArray>()
    // The raw section bytes are kept so setUp can send them back with only chosen scalars
    // overridden. Both maps are locked on themselves, because handle() writes them inside the
    // drain while region and setUp read them from other coroutines.
    private val moduleConfig = HashMap<Int, ByteArray>()

    /** The region (LoRa config field 7); 0 when unset. */
    val region: Int? get() = synchronized(config) { config[CONFIG_LORA] }?.let {
        // Gives null until a LoRa section has arrived. A section without field 7 gives 0. setUp
        // treats both the same way.
        MeshtasticProto.scalars(it)[7]?.toInt() ?: 0 // null = never set = UNSET
    }

    private val _battery = MutableStateFlow<MeshtasticProto.Battery?>(null)

    /** Our own radio's battery, from its NodeInfo and telemetry packets. */
    val battery: StateFlow<MeshtasticProto.Battery?> = _battery.asStateFlow()

    private val _ownPosition = MutableStateFlow<MeshtasticProto.NodePosition?>(null)

    /** Where this radio is, from its own GPS. */
    val ownPosition: StateFlow<MeshtasticProto.NodePosition?> = _ownPosition.asStateFlow()

    /** Waits for the settings passkey while requestPasskey runs. */
    @Volatile
    private var passkeyWait: CompletableDeferred<ByteArray>? = null

    // Long and short name taken from our own NodeInfo. setUp compares the trimmed owner pair
    // against it.
    @Volatile
    var ownName: Pair<String, String>? = null
        private set

    // Set only from our own NodeInfo, and only when the key is exactly 32 bytes long; otherwise
    // the earlier value stays.
    @Volatile
    var publicKey: ByteArray? = null
        private set

    // Id of the latest want-config request. Only a ConfigComplete carrying this id brings the link
    // UP, and the watchdog compares it to spot a newer handshake.
    private var configId = 0L
    // Keeps the three drain triggers, handshake and requestPasskey from reading the pipe at once,
    // so messages are handled one at a time in arrival order.
    private val drainLock = Mutex()
    private var jobs: List<Job> = emptyList()

    // Returns early while any collector still runs, so a second start() launches no duplicate
    // collectors and does not reopen the pipe.
    override fun start() {
        if (jobs.any { it.isActive }) return
        _status.value = LinkStatus.CONNECTING
        jobs = listOf(
            scope.launch {
                // Each Connected state launches a new handshake. Any other state drops the link
                // back to CONNECTING but leaves OFF alone.
                pipe.state.collect { state ->
                    if (state == RadioPipe.State.Connected) scope.launch { handshake() }
                    else if (_status.value != LinkStatus.OFF) _status.value = LinkStatus.CONNECTING
                }
            },
            scope.launch { pipe.fromNum.collect { drain() } },
            // Drains every POLL_MS while the pipe is connected.
            scope.launch {
                // With POLL_MS at 15_000, the first poll comes 15 s after start(). Polls are
                // skipped while the pipe is not connected.
                while (isActive) { delay(POLL_MS); if (pipe.state.value == RadioPipe.State.Connected) drain() }
            },
        )
        pipe.open()
    }

    // Cancelling the jobs stops the collectors and the poller, but not the coroutines they
    // launched on scope, such as a running handshake or its watchdog. The watchdog needs
    // CONNECTING, so it does not turn OFF into DOWN.
    override fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        pipe.close()
        _status.value = LinkStatus.OFF
    }

    /** Asks the radio for its configuration and remembers the request's id.
     *  Also arms a watchdog: if ConfigComplete never comes, say so and let the
     *  poller keep trying instead of reporting CONNECTING into the void. */
    private suspend fun handshake() {
        // Reset on every attempt, including the one after Rebooted, so a stale UP or problem does
        // not linger while the new config arrives.
        _status.value = LinkStatus.CONNECTING
        _problem.value = null
        // A fresh id means a ConfigComplete that answers an earlier request is ignored.
        configId = newId()
        log.add("Connected over Bluetooth; asking the radio for its setup…")
        val ok = pipe.write(MeshtasticProto.wantConfig(configId))
        if (!ok) {
            log.add("The radio didn't accept the request")
            _problem.value = "Couldn't talk to the radio"
            _status.value = LinkStatus.DOWN
            return
        }
        // Captured so the watchdog can tell whether another handshake has replaced this one.
        val asked = configId
        scope.launch {
            delay(HANDSHAKE_MS)
            // All three checks must hold. For example, if the pipe dropped meanwhile, the status
            // is CONNECTING but the pipe check fails, so the status stays CONNECTING instead of
            // DOWN.
            if (configId == asked && _status.value == LinkStatus.CONNECTING &&
                pipe.state.value == RadioPipe.State.Connected) {
                log.add("No answer after 30 s: the radio didn't finish sending its setup")
                _problem.value = "The radio didn't finish starting up"
                _status.value = LinkStatus.DOWN
            }
        }
        // Drains at once instead of waiting for a fromNum notification or the next poll.
        drain()
    }

    /** Reads FromRadio packets until the radio says it has nothing more. */
    private suspend fun drain() {
        // withLock suspends rather than blocks, so a drain that is requested mid-drain waits and
        // then reads whatever is left.
        drainLock.withLock {
            repeat(MAX_READS) {
                // A null or empty read ends the whole drain, not just this round: the return
                // leaves both withLock and drain().
                val bytes = pipe.read() ?: return
                if (bytes.isEmpty()) return
                // A message that fails to parse is skipped and reading goes on, so one bad frame
                // does not stop the queue.
                val msg = runCatching { MeshtasticProto.parseFromRadio(bytes) }.getOrNull() ?: return@repeat
                handle(msg)
            }
        }
    }

    private suspend fun handle(msg: MeshtasticProto.FromRadio) {
        when (msg) {
            is MeshtasticProto.FromRadio.MyInfo -> {
                // Once this is set, NodeInfo and packets from this number are handled as our own
                // radio's.
                myNode = msg.nodeNum
                log.add("This radio is ${MeshtasticProto.nodeId(msg.nodeNum)}")
            }
            is MeshtasticProto.FromRadio.NodeInfo -> {
                // Another radio's NodeInfo merges field by field: a null field keeps the old
                // value, and lastHeardMs keeps the larger time. For example, a stored 5_000 ms
                // stays when the radio reports 3 s (3_000 ms). batteryAtMs takes the
                // radio-reported time, not clock().
                if (myNode == null || msg.num != myNode) heard(msg.num) { n ->
                    n.copy(
                        longName = msg.user?.longName ?: n.longName,
                        shortName = msg.user?.shortName ?: n.shortName,
                        position = msg.position ?: n.position,
                        lastHeardMs = maxOf(n.lastHeardMs, msg.lastHeardSec.toLong() * 1000),
                        snr = msg.snr ?: n.snr,
                        battery = msg.battery ?: n.battery,
                        batteryAtMs = if (msg.battery != null)
                            msg.lastHeardSec.toLong() * 1000 else n.batteryAtMs,
                    )
                } else {
                    // Our own NodeInfo.
                    msg.battery?.let { _battery.value = it }
                    // The radio's own GPS position, from its nodeDB entry.
                    msg.position?.let { ownFix(it) }
                    // Only a 32-byte key is kept.
                    msg.user?.publicKey?.takeIf { it.size == 32 }?.let { publicKey = it }
                    // Our own name, so settings can say what is already set.
                    msg.user?.let { ownName = it.longName to it.shortName }
                }
            }
            is MeshtasticProto.FromRadio.ModuleConfigSection ->
                synchronized(moduleConfig) { moduleConfig[msg.field] = msg.bytes }
            is MeshtasticProto.FromRadio.ConfigSection ->
                synchronized(config) { config[msg.field] = msg.bytes }
            is MeshtasticProto.FromRadio.Channel -> {
                // Adds or replaces the entry at this channel's index. Nothing here removes
                // channels.
                _channels.value = _channels.value + (msg.info.index to msg.info)
            }
            is MeshtasticProto.FromRadio.ConfigComplete -> {
                // A ConfigComplete with another id, such as the answer to a handshake that a
                // restart replaced, leaves the status unchanged.
                if (msg.id == configId) {
                    // Lists the 8 most recently heard labels. For example, 10 known radios give 8
                    // labels followed by "…", and 0 known give just "radios.".
                    val known = _heard.value.values.sortedByDescending { it.lastHeardMs }
                    log.add(
                        "Radio ready. It knows ${known.size} other ${if (known.size == 1) "radio" else "radios"}" +
                            if (known.isEmpty()) "." else ": " + known.take(8).joinToString { it.label } +
                            if (known.size > 8) "…" else ""
                    )
                    _problem.value = null
                    _status.value = LinkStatus.UP
                }
            }
            // Runs a fresh handshake with a new configId, so the old request's ConfigComplete no
            // longer counts. The status only changes once handshake() sets CONNECTING.
            MeshtasticProto.FromRadio.Rebooted -> {
                log.add("The radio restarted; reconnecting")
                scope.launch { handshake() }
            }
            is MeshtasticProto.FromRadio.QueueStatus -> {
                // Only non-zero result codes are logged; successful queue reports pass silently.
                if (msg.res != 0) log.add("The radio refused a packet (code ${msg.res}, ${msg.free} of ${msg.maxlen} slots free)")
            }
            is MeshtasticProto.FromRadio.Packet -> onPacket(msg)
            else -> {}
        }
    }

    private suspend fun onPacket(p: MeshtasticProto.FromRadio.Packet) {
        // False while myNode is unknown, so early packets from our own radio fall through to the
        // handling for other radios.
        val fromMe = myNode != null && p.from == myNode
        // Packets from our own radio: the passkey answer, acks, its own fix and battery.
        if (fromMe) {
            if (p.portnum == MeshtasticProto.PORT_ADMIN && !p.encrypted)
                // Completes a pending requestPasskey. When passkeyWait is null, the key is
                // dropped.
                MeshtasticProto.Admin.passkey(p.payload)?.let { passkeyWait?.complete(it) }
            if (p.portnum == MeshtasticProto.PORT_ROUTING && !p.encrypted && p.requestId != 0L)
                // A routing reply with requestId 0 is tied to no sent message and is skipped.
                MeshtasticProto.routingError(p.payload)?.let { _acks.tryEmit(Ack(p.requestId, p.from, it)) }
            if (p.portnum == MeshtasticProto.PORT_POSITION && !p.encrypted)
                runCatching { MeshtasticProto.parsePosition(p.payload) }.getOrNull()?.let { ownFix(it) }
            if (p.portnum == MeshtasticProto.PORT_TELEMETRY && !p.encrypted)
                runCatching { MeshtasticProto.parseTelemetry(p.payload) }.getOrNull()?.let { _battery.value = it }
            // Our own radio's packets never reach the heard map or the per-port handling below.
            return
        }
        val who = name(p.from)
        // How many hops this packet has traveled, when the radio says.
        val hops = if (p.hopStart > 0) p.hopStart - p.hopLimit else null
        // For 0 hops, SNR 6.5 and RSSI -90 this builds "direct, SNR 6.5, RSSI -90". Missing parts
        // are left out, and an empty result adds no suffix.
        val via = listOfNotNull(
            hops?.let { "$it ${if (it == 1) "hop" else "hops"}".let { h -> if (it == 0) "direct" else h } },
            p.rxSnr?.let { "SNR %.1f".format(it) },
            p.rxRssi?.let { "RSSI $it" },
        ).joinToString(", ")
        val viaSuffix = if (via.isEmpty()) "" else " ($via)"
        // Runs before the encrypted check, so radios on unreadable channels still count as heard.
        // It uses local clock time.
        heard(p.from) { it.copy(lastHeardMs = clock(), snr = p.rxSnr ?: it.snr, rssi = p.rxRssi ?: it.rssi, hopsAway = hops ?: it.hopsAway) }
        if (p.encrypted) {
            log.add("Heard $who on a channel this radio can't read$viaSuffix")
            return
        }
        when (p.portnum) {
            MeshtasticProto.PORT_TEXT -> {
                // The text is logged before the empty check, so a blank text is logged but not
                // emitted.
                val text = p.payload.decodeToString().trim()
                log.add("$who sent a text: \"${text.take(60)}\"$viaSuffix")
                if (text.isNotEmpty()) _texts.emit(Text(p.from, p.to, p.id, text))
            }
            MeshtasticProto.PORT_NODEINFO -> {
                // An unparseable user payload ends handling here without a log line.
                val user = runCatching { MeshtasticProto.parseUser(p.payload) }.getOrNull() ?: return
                // Blank names keep the stored names.
                heard(p.from) { it.copy(longName = user.longName.ifBlank { null } ?: it.longName,
                    shortName = user.shortName.ifBlank { null } ?: it.shortName) }
                log.add("${MeshtasticProto.nodeId(p.from)} is named \"${user.longName}\" (${user.shortName})$viaSuffix")
            }
            MeshtasticProto.PORT_POSITION -> {
                val pos = runCatching { MeshtasticProto.parsePosition(p.payload) }.getOrNull()
                if (pos == null) { log.add("$who sent a position with no GPS fix$viaSuffix"); return }
                heard(p.from) { it.copy(position = pos) }
                // Gives the age in whole minutes from the position's time to local time. For
                // example, now 10_000 s and position 9_820 s give 3 min. The age is clamped at 0
                // and left out when timeSec is 0.
                val age = if (pos.timeSec > 0) " (fix ${maxOf(0, (clock()/1000 - pos.timeSec)/60)} min old)" else ""
                log.add("$who is at %.5f, %.5f".format(pos.lat, pos.lon) +
                    (pos.altitudeM?.let { ", $it m" } ?: "") + age + viaSuffix)
            }
            MeshtasticProto.PORT_ADMIN -> log.add("$who answered a settings request$viaSuffix")
            MeshtasticProto.PORT_TELEMETRY -> {
                val b = runCatching { MeshtasticProto.parseTelemetry(p.payload) }.getOrNull()
                if (b == null) log.add("$who sent telemetry (sensors)$viaSuffix") else {
                    // Stamped with local clock time, unlike NodeInfo batteries, which carry the
                    // radio-reported time.
                    heard(p.from) { it.copy(battery = b, batteryAtMs = clock()) }
                    val state = if (b.pluggedIn) "plugged in" else "${b.percent}%"
                    log.add("$who battery $state${b.voltage?.let { " (%.2f V)".format(it) } ?: ""}$viaSuffix")
                }
            }
            MeshtasticProto.PORT_ROUTING -> {
                if (p.requestId == 0L) return
                val error = MeshtasticProto.routingError(p.payload) ?: return
                // Non-zero errors are still emitted as acks but not logged.
                if (error == 0) log.add("$who got our message$viaSuffix")
                _acks.tryEmit(Ack(p.requestId, p.from, error))
            }
            MeshtasticProto.PORT_PRIVATE_APP -> {
                log.add("TopoKin packet from $who, ${p.payload.size} bytes$viaSuffix")
                // Only PORT_PRIVATE_APP payloads reach received, the MeshLink flow.
                _received.emit(p.payload)
            }
            else -> log.add("$who sent ${MeshtasticProto.PORT_NAMES[p.portnum] ?: "port ${p.portnum}"}$viaSuffix")
        }
    }

    // --- Sending ---

    override suspend fun send(packet: ByteArray): Boolean {
        // Every send path checks UP first, so nothing is written during a handshake or after
        // stop().
        if (_status.value != LinkStatus.UP) {
            log.add("Didn't send ${packet.size} bytes: the radio isn't ready")
            return false
        }
        // The caller's bytes are checked before wrapping. A packet of exactly DATA_PAYLOAD_LEN
        // bytes is allowed.
        if (packet.size > MeshtasticProto.DATA_PAYLOAD_LEN) {
            log.add("Didn't send ${packet.size} bytes: too big for one radio packet")
            return false
        }
        // Sends on the link's channel with a fresh id, using packet's defaults for the other
        // arguments.
        val datagram = MeshtasticProto.packet(packet, newId(), channel = channel)
        val ok = pipe.write(datagram)
        log.add(if (ok) "Sent a TopoKin packet (${packet.size} bytes)" else "Sending ${packet.size} bytes to the radio failed")
        return ok
    }

    /** Sends a text message; returns its packet id when accepted, for ack tracking. */
    suspend fun sendText(text: String, to: Long = MeshtasticProto.BROADCAST): Long? {
        // Returns null both here and when the write fails, so callers cannot tell the two apart.
        if (_status.value != LinkStatus.UP) return null
        // Trimmed and cut by whole characters to MAX_TEXT bytes.
        val bytes = MeshtasticProto.utf8Max(text, MAX_TEXT)
        val id = newId()
        val datagram = MeshtasticProto.packet(bytes, id, channel = channel,
            to = to, portnum = MeshtasticProto.PORT_TEXT,
            wantAck = to != MeshtasticProto.BROADCAST)
        val ok = pipe.write(datagram)
        log.add((if (ok) "Sent a text " else "Couldn't send a text ") +
            if (to == MeshtasticProto.BROADCAST) "to every radio" else "to ${name(to)}")
        return if (ok) id else null
    }

    /** Broadcasts a waypoint (WAYPOINT_APP). An expiry before now takes the
     *  waypoint down. */
    suspend fun sendWaypoint(id: Long, lat: Double, lon: Double, expireSec: Long,
                             name: String, description: String = "", icon: Int = 0): Boolean {
        if (_status.value != LinkStatus.UP) return false
        val payload = MeshtasticProto.waypoint(id, lat, lon, expireSec, name, description, icon)
        val datagram = MeshtasticProto.packet(payload, newId(),
            channel = channel, portnum = MeshtasticProto.PORT_WAYPOINT)
        val ok = pipe.write(datagram)
        log.add(when {
            !ok -> "Couldn't send the waypoint \"$name\""
            // expireSec is in seconds and clock() in milliseconds, hence the factor 1000. For
            // example, expireSec 0 logs as taken down.
            expireSec * 1000 < clock() -> "Took down the waypoint \"$name\" on every radio"
            else -> "Sent the waypoint \"$name\" to every radio"
        })
        return ok
    }

    /** Sets the radio up for the group in one settings visit, changing only what
     *  differs; returns a summary of what changed. */
    suspend fun setUp(
        name: String,
        psk: ByteArray,
        positionSecs: Int? = null,
        cannedMessages: List<String>? = null,
        batterySecs: Int? = null,
        sound: MeshtasticProto.Sound? = null,
        trustKeys: List<ByteArray> = emptyList(),
        owner: Pair<String, String>? = null,
    ): String {
        // Both checks throw before any admin message is written, so callers must catch.
        if (_status.value != LinkStatus.UP) throw IllegalStateException("The radio isn't connected")
        val me = myNode ?: throw IllegalStateException("The radio hasn't said who it is yet")

        // Sends one admin message to our own radio, then leaves it a gap.
        suspend fun admin(bytes: ByteArray) {
            // Every admin message is built with me and the same fixed arguments. A refused write
            // throws out of setUp, and no commitEdit is sent.
            val ok = pipe.write(MeshtasticProto.packet(bytes, newId(), 0, 3, me, MeshtasticProto.PORT_ADMIN, true))
            if (!ok) throw IllegalStateException("The radio didn't accept a settings change")
            // At ADMIN_GAP_MS of 400, beginEdit, two changes and commitEdit take at least 1.6 s.
            delay(ADMIN_GAP_MS)
        }

        val changes = mutableListOf<String>()
        val primary = _channels.value[0]
        // The primary counts as set only when key, name and PRECISE position precision all match.
        // A missing channel 0 counts as not set.
        val channelOk = primary != null && primary.psk.contentEquals(psk) &&
            primary.name == name && primary.positionPrecision == MeshtasticProto.PRECISE
        val needRegion = (region ?: 0) == 0
        val position = synchronized(config) { config[CONFIG_POSITION] }
        // A position change needs the radio's position section. Without it, positionSecs is
        // ignored.
        val positionChange = positionSecs != null && position != null &&
            MeshtasticProto.scalars(position)[1]?.toInt() != positionSecs
        val telemetry = synchronized(moduleConfig) { moduleConfig[MeshtasticProto.MODULE_TELEMETRY] } ?: ByteArray(0)
        // A change is needed unless field 1 already equals batterySecs and
        // DEVICE_TELEMETRY_ENABLED is 1. A missing telemetry section reads as empty, so any
        // batterySecs then causes a change.
        val batteryChange = batterySecs != null && MeshtasticProto.scalars(telemetry).let {
            !(it[1]?.toInt() == batterySecs && it[DEVICE_TELEMETRY_ENABLED] == 1L)
        }
        val security = synchronized(config) { config[MeshtasticProto.CONFIG_SECURITY] } ?: ByteArray(0)
        // Only keys not yet trusted, deduplicated by content, are added, up to 3 in all. For
        // example, 2 trusted keys leave room for 1 new key, and 3 or more leave none.
        val trusted = MeshtasticProto.repeatedBytes(security, 3)
        val newKeys = trustKeys
            .filter { k -> trusted.none { it.contentEquals(k) } }
            .distinctBy { it.toList() }
            .take(maxOf(0, 3 - trusted.size))
        // A blank or missing owner name never counts as a change.
        val ownerChange = owner != null && owner.first.isNotBlank() &&
            (ownName?.first != owner.first.trim() || ownName?.second != owner.second.trim())

        // When nothing differs, it returns before asking for the passkey, so the radio gets no
        // admin traffic.
        if (channelOk && !needRegion && !positionChange && !batteryChange && cannedMessages == null &&
            sound == null && newKeys.isEmpty() && !ownerChange) {
            return "Already set up for the group."
        }
        log.add("Setting up the radio for the group…")
        // Every later admin message carries the passkey. If no passkey comes, this throws before
        // beginEdit.
        val passkey = requestPasskey(me)
        admin(MeshtasticProto.Admin.beginEdit(passkey))
        if (!channelOk) {
            admin(MeshtasticProto.Admin.setChannel(0, psk, name, MeshtasticProto.PRECISE, passkey))
            changes += "private group channel with precise positions"
        }
        if (needRegion) {
            val lora = synchronized(config) { config[CONFIG_LORA] } ?: ByteArray(0)
            // Writes field 7 as REGION_US and field 9 as 1 on top of the existing LoRa bytes. A
            // missing section starts from empty bytes.
            admin(MeshtasticProto.Admin.setConfig(CONFIG_LORA, lora, mapOf(7 to MeshtasticProto.REGION_US.toLong(), 9 to 1L), passkey))
            changes += "region set to US"
        }
        if (positionChange) {
            // The !! calls hold because positionChange is only true when both values are non-null.
            admin(MeshtasticProto.Admin.setConfig(CONFIG_POSITION, position!!,
                mapOf(1 to positionSecs!!.toLong()), passkey))
            // The summary uses whole minutes: 900 s reads as 15 min, and 90 s as 1 min.
            changes += "position every ${positionSecs / 60} min"
        }
        if (batteryChange) {
            admin(MeshtasticProto.Admin.setModuleConfig(MeshtasticProto.MODULE_TELEMETRY, telemetry,
                mapOf(1 to batterySecs!!.toLong(), DEVICE_TELEMETRY_ENABLED to 1L), passkey))
            changes += "battery every ${batterySecs / 60} min"
        }
        if (sound != null) {
            val ext = synchronized(moduleConfig) { moduleConfig[MeshtasticProto.MODULE_EXTNOTIF] } ?: ByteArray(0)
            val device = synchronized(config) { config[MeshtasticProto.CONFIG_DEVICE] } ?: ByteArray(0)
            // Sound takes three admin messages, each built from the radio's current section bytes
            // plus the Sound's overrides.
            admin(MeshtasticProto.Admin.setModuleConfig(MeshtasticProto.MODULE_EXTNOTIF, ext, sound.notificationOverrides, passkey))
            admin(MeshtasticProto.Admin.setRingtone(sound.ringtone, passkey))
            admin(MeshtasticProto.Admin.setConfig(MeshtasticProto.CONFIG_DEVICE, device, sound.deviceOverrides, passkey))
            changes += if (sound.on) "sound on (rings ${sound.ringSecs} s)" else "sound off"
        }
        if (newKeys.isNotEmpty()) {
            admin(MeshtasticProto.Admin.setConfigBytes(MeshtasticProto.CONFIG_SECURITY, security, newKeys.map { 3 to it }, passkey))
            changes += "trusts your radio for settings"
        }
        if (ownerChange) {
            admin(MeshtasticProto.Admin.setOwner(owner!!.first.trim(), owner.second.trim(), passkey))
            changes += "named \u201c${owner.first.trim()}\u201d"
        }
        if (cannedMessages != null) {
            // Sent whenever a list is given; nothing compares it against the radio's current list.
            admin(MeshtasticProto.Admin.setCannedMessages(cannedMessages, passkey))
            changes += "reply list (${cannedMessages.size})"
        }
        // Reached only when every earlier admin write succeeded, because admin() throws otherwise.
        admin(MeshtasticProto.Admin.commitEdit(passkey))
        log.add("Radio set up: ${changes.joinToString("; ")}. It may restart; reconnecting by itself.")
        return "Done: ${changes.joinToString("; ")}."
    }

    /** Sends a ringing text to one radio. */
    suspend fun ring(node: Long): Boolean {
        if (_status.value != LinkStatus.UP) return false
        // U+0007 is the bell character.
        val text = "\uD83D\uDD14\u0007 TopoKin: where are you?"
        // Asks for an ack but returns only success, not the packet id.
        val ok = pipe.write(MeshtasticProto.packet(text.encodeToByteArray(), newId(),
            channel = channel, to = node, portnum = MeshtasticProto.PORT_TEXT, wantAck = true))
        log.add(if (ok) "Rang ${name(node)}" else "Couldn't ring ${name(node)}")
        return ok
    }

    /** Asks our own radio for channel 0 until its answer hands over the
     *  settings passkey; three tries, five seconds each. */
    private suspend fun requestPasskey(me: Long): ByteArray {
        // Published through passkeyWait before the first request, so onPacket can complete it
        // during drain().
        val wait = CompletableDeferred<ByteArray>().also { passkeyWait = it }
        repeat(3) {
            // Each try writes getChannel(0) and drains at once. The same deferred serves all
            // tries, so a late answer to an earlier try still counts.
            pipe.write(MeshtasticProto.packet(MeshtasticProto.Admin.getChannel(0), newId(), 0, 3, me, MeshtasticProto.PORT_ADMIN, true))
            drain()
            // Up to 5 s per try, so about 15 s plus drain time in all before it throws.
            withTimeoutOrNull(5000L) { wait.await() }?.let {
                passkeyWait = null
                return it
            }
        }
        // Cleared so later admin packets complete no stale wait.
        passkeyWait = null
        throw IllegalStateException("The radio didn't hand over its settings passkey (old firmware?)")
    }

    // Ids run from 1 up to but not including BROADCAST, so 0 and BROADCAST are never used.
    private fun newId(): Long = random.nextLong(1L, MeshtasticProto.BROADCAST)

    // Falls back to the node id for radios not in the heard map.
    private fun name(num: Long): String = _heard.value[num]?.label ?: MeshtasticProto.nodeId(num)

    private fun heard(num: Long, update: (HeardNode) -> HeardNode) {
        if (myNode != null && num == myNode) return // the radio's own entry is not a neighbor
        val map = _heard.value
        // An unseen number starts as a fresh HeardNode before update is applied.
        _heard.value = map + (num to update(map[num] ?: HeardNode(num)))
    }

    /** Records the radio's own GPS fix, logging it when it changes. */
    private fun ownFix(pos: MeshtasticProto.NodePosition) {
        // Identical repeats of the position neither update nor log.
        if (pos == _ownPosition.value) return
        _ownPosition.value = pos
        log.add("This radio is at %.5f, %.5f".format(pos.lat, pos.lon) +
            (pos.altitudeM?.let { ", $it m" } ?: ""))
    }

    companion object {
        /**
         * Field numbers used as keys in config.
         */
        const val CONFIG_POSITION = 2
        const val CONFIG_LORA = 6
        /**
         * Telemetry module field that setUp sets to 1.
         */
        const val DEVICE_TELEMETRY_ENABLED = 14
        const val ADMIN_GAP_MS = 400L
        /**
         * A limit in UTF-8 bytes, not characters.
         */
        const val MAX_TEXT = 200
        const val POLL_MS = 15_000L
        /**
         * Wait time for the watchdog in handshake().
         */
        const val HANDSHAKE_MS = 30_000L
        private const val MAX_READS = 2000 // a safety stop against a reader that never says empty
    }
}
