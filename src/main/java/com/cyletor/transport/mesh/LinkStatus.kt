package com.cyletor.transport.mesh

/**
 * The state a [MeshLink] reports.
 */
enum class LinkStatus {
    /** Not started, or cleanly stopped. */
    OFF,

    /** Starting up — not yet able to move bytes. */
    CONNECTING,

    /** Up and able to send/receive bytes. */
    UP,

    /** Was up but a problem is present. */
    DOWN,
}
