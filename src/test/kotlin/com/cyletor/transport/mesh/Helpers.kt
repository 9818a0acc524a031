package com.cyletor.transport.mesh

import com.cyletor.transport.mesh.stubs.StandInRadio
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlin.random.Random
import kotlin.test.assertEquals

/** Collects everything [flow] emits, from now on, into a list. */
fun <T> TestScope.collected(flow: Flow<T>): List<T> =
    mutableListOf<T>().also { list -> backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { flow.toList(list) } }

/** The wall clock a radio link sees in a test: a fixed day plus virtual time. */
fun TestScope.clock(): Long = 1_800_000_000_000 + testScheduler.currentTime

/** A radio link over [radio], started and, unless [up] is false, checked UP. */
fun TestScope.connected(radio: StandInRadio = StandInRadio(), log: RadioLog = RadioLog(), up: Boolean = true) =
    MeshtasticLink(radio, backgroundScope, random = Random(1), log = log, clock = { clock() }).also {
        it.start()
        // Lets the start handshake run against the radio, which answers at once, so the status is
        // settled before the check.
        runCurrent()
        // up = false lets a test build a link that should fail and check its problem itself.
        if (up) assertEquals(LinkStatus.UP, it.status.value)
    }

/** The destination, port and payload of each packet written to [radio], oldest first. */
fun packetsTo(radio: StandInRadio) = radio.written.mapNotNull { MeshtasticProto.parseToRadioPacket(it) }
