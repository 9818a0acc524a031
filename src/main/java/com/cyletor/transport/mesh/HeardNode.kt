package com.cyletor.transport.mesh

/**
 * A node we have heard about on the mesh.
 *
 * [num] is the Meshtastic node number; [label] is the display name we show — the
 * long name when it is not blank, else the node id form of the number.
 */
data class HeardNode(
    val num: Long,
    val longName: String? = null,
    val shortName: String? = null,
    val position: MeshtasticProto.NodePosition? = null,
    val lastHeardMs: Long = 0L,
    val snr: Float? = null,
    val rssi: Int? = null,
    val hopsAway: Int? = null,
    val battery: MeshtasticProto.Battery? = null,
    /** When [battery] was last heard, in ms. */
    val batteryAtMs: Long = 0L,
) {
    /**
     * A blank long name, such as spaces only, falls back to the node id just like null.
     */
    val label: String get() = longName?.takeIf { it.isNotBlank() } ?: MeshtasticProto.nodeId(num)
}
