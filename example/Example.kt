/*
 * Runs two mesh sessions over one in-memory FakeMeshNetwork and sends a position, a text and a
 * ping from one to the other. Both sessions use the same group key and group name. Each handset's
 * link is started before its session is built. One collector per handset reacts to events, and Bob
 * answers the ping by name. Two deferreds let main wait until Bob has the position and Alice has
 * the answer.
 */
package com.cyletor.transport.mesh.example

import com.cyletor.transport.mesh.FakeMeshNetwork
import com.cyletor.transport.mesh.MeshEvent
import com.cyletor.transport.mesh.MeshPackets
import com.cyletor.transport.mesh.MeshPosition
import com.cyletor.transport.mesh.MeshSession
import com.cyletor.transport.mesh.RadioConditions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Two handsets of one group on in-memory air: Alice sends Bob a position, a text and a ping;
 * Bob prints what he gets and answers the ping; Alice prints the answer.
 */
fun main() = runBlocking {
    // The fresh Job has no parent, so cancelling this scope at the end stops both collectors and
    // every coroutine launched in it, while runBlocking's own job is left alone.
    val scope = CoroutineScope(coroutineContext + Job())
    val air = FakeMeshNetwork(scope, RadioConditions(dropRate = 0.0, minDelayMs = 10, maxDelayMs = 50))
    val groupKey = ByteArray(16) { it.toByte() }
    // Each call gives a new link on the shared air, with sends spaced at least 100 ms apart.
    fun handset(selfId: String) =
        MeshSession(air.newLink().also { it.start() }, scope, { groupKey }, { "hikers" }, { selfId }, minIntervalMs = 100)
    val alice = handset("alice")
    val bob = handset("bob")
    val answered = CompletableDeferred<Unit>()
    val located = CompletableDeferred<Unit>()
    scope.launch {
        bob.events.collect { event ->
            println("Bob got $event")
            // The answer reuses the ping's id and goes back to "alice" by name.
            if (event is MeshEvent.Ping) bob.sendPingAck(event.ping.id, "alice")
            if (event is MeshEvent.Position) located.complete(Unit)
        }
    }
    scope.launch {
        alice.events.collect { event ->
            println("Alice got $event")
            if (event is MeshEvent.PingAck) answered.complete(Unit)
        }
    }
    val now = System.currentTimeMillis()
    alice.sendPosition(MeshPosition(1, 46.55, 7.98, 2061.0, 4.0, 90.0, 1.2, now, 80))
    alice.sendText(MeshPackets.newId(), "bob", now, "At the hut by noon")
    alice.sendPing(MeshPackets.newId(), "bob")
    // Throws if either deferred is still open after five seconds; awaiting both means the answer
    // and the position must each arrive.
    withTimeout(5_000) { answered.await(); located.await() }
    scope.cancel()
}
