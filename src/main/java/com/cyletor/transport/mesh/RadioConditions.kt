package com.cyletor.transport.mesh

/**
 * Impairments applied to mimic a real LoRa link: packet drop rate,
 * delivery delay range and the largest accepted packet.
 */
data class RadioConditions(
    val dropRate: Double = 0.05,
    val minDelayMs: Long = 200,
    val maxDelayMs: Long = 1500,
    /** Largest packet accepted, in bytes. */
    val maxPacket: Int = MeshPackets.MAX_PACKET,
)
