package com.cyletor.transport.mesh

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LAN-broadcast [MeshLink].
 *
 * Listens on one UDP port; every frame is broadcast to every local interface.
 *
 * Several instances on one machine can share the port (REUSE_ADDRESS), and a bound socket also
 * receives its own broadcasts. Frames we sent ourselves are therefore dropped on receipt, and
 * [conditions] can inject delay and loss to simulate distant handsets.
 */
class UdpMeshLink(
    private val scope: CoroutineScope,
    private val udpPort: Int = DEFAULT_PORT,
    private val conditions: RadioConditions = RadioConditions(),
    /** Where frames are broadcast; null looks up every interface's broadcast address. */
    private val broadcastTo: List<InetAddress>? = null,
) : MeshLink {

    private val _status = MutableStateFlow(LinkStatus.OFF)
    override val status: StateFlow<LinkStatus> = _status.asStateFlow()
    /** Why the link is down, when it is. */
    private val _problem = MutableStateFlow<String?>(null)
    override val problem: StateFlow<String?> = _problem.asStateFlow()

    private fun fail(what: String, e: Throwable) {
        _problem.value = "$what: ${e.javaClass.simpleName}${e.message?.let { " ($it)" } ?: ""}"
        _status.value = LinkStatus.DOWN
        System.err.println("UdpMeshLink ${_problem.value}")
        e.printStackTrace()
    }

    private val _received = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val received: Flow<ByteArray> = _received.asSharedFlow()

    private var socket: DatagramSocket? = null
    private var job: Job? = null

    // Frames we broadcast recently — subtracted from receive, since we see our own sends.
    private val sentRecently = ArrayDeque<Int>()

    override fun start() {
        // Calling start() while the receive loop runs is a no-op.
        if (job?.isActive == true) return
        _status.value = LinkStatus.CONNECTING
        job = scope.launch(Dispatchers.IO) {
            // Build the socket unbound so REUSE_ADDRESS and BROADCAST are set before bind.
            val sock = runCatching {
                DatagramSocket(null as SocketAddress?).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(udpPort))
                }
            }.getOrElse { e -> fail("open port $udpPort", e); return@launch }
            socket = sock
            // A stop() while the port was opening closes it here, and leaves the link OFF.
            if (!isActive) { sock.close(); return@launch }
            _status.compareAndSet(LinkStatus.CONNECTING, LinkStatus.UP)
            val buf = ByteArray(2048)
            while (isActive) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { sock.receive(packet) }
                    .getOrElse { e -> if (isActive) fail("receive", e); sock.close(); return@launch }
                // The buffer is reused for every receive, so the frame must be copied out before
                // the next receive overwrites it; datagrams over 2048 bytes are truncated here.
                val bytes = packet.data.copyOf(packet.length)
                val hash = bytes.contentHashCode()
                // Matching is by content hash, so a received frame byte-identical to one sent
                // recently is dropped, even if another instance sent it; each match consumes one
                // entry, so a frame sent twice is suppressed twice.
                if (synchronized(sentRecently) { sentRecently.remove(hash) }) continue
                // Loss is applied after the echo check, so our own frames never count toward the
                // drop rate.
                if (Random.nextDouble() < conditions.dropRate) continue
                scope.launch {
                    // Each frame gets its own delay, so with a range wider than zero frames can
                    // arrive out of order. With minDelayMs 100 and maxDelayMs 300, delays span
                    // 100..300 inclusive, hence the +1.
                    delay(Random.nextLong(conditions.minDelayMs, conditions.maxDelayMs + 1))
                    _received.emit(bytes)
                }
            }
        }
    }

    override fun stop() {
        job?.cancel()
        socket?.close()
        socket = null
        _status.value = LinkStatus.OFF
    }

    override suspend fun send(packet: ByteArray): Boolean {
        val sock = socket ?: return false
        if (packet.size > conditions.maxPacket) return false
        var delivered = false
        withContext(Dispatchers.IO) {
            val to = broadcastTargets()
            synchronized(sentRecently) {
                // Each address sent to echoes the frame back to us once, so each gets its own hash.
                val hash = packet.contentHashCode()
                repeat(to.size) { sentRecently.addLast(hash) }
                // Caps the set at 64 hashes; a send never echoed back leaves its hash here until
                // 64 newer hashes push it out.
                while (sentRecently.size > 64) sentRecently.removeFirst()
            }
            // Send to the directed broadcast address of every interface plus the limited
            // broadcast address. Any successful send counts as delivered.
            for (addr in to) {
                val result = runCatching {
                    sock.send(DatagramPacket(packet, packet.size, addr, udpPort))
                }
                result.onFailure { System.err.println("UdpMeshLink send to $addr: $it") }
                // A frame reaching several targets may be delivered to a peer more than once.
                if (result.isSuccess) delivered = true
            }
        }
        return delivered
    }

    /** Broadcast addresses to send to, refreshed at most every 30 seconds. */
    private var targets: List<InetAddress> = emptyList()
    private var targetsAt: Long = 0

    private fun broadcastTargets(): List<InetAddress> {
        broadcastTo?.let { return it }
        val now = System.currentTimeMillis()
        // On the first call targetsAt is 0, so addresses are always looked up before the first
        // send.
        if (now - targetsAt > 30_000) {
            val found = runCatching {
                NetworkInterface.getNetworkInterfaces().toList()
                    .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                    .flatMap { iface -> iface.interfaceAddresses.mapNotNull { it.broadcast } }
            }.getOrDefault(emptyList())
            // The limited broadcast address is always included, so the list is never empty even if
            // interface lookup fails.
            targets = (found + InetAddress.getByName("255.255.255.255")).distinct()
            targetsAt = now
        }
        return targets
    }

    companion object {
        const val DEFAULT_PORT = 47811
    }
}
