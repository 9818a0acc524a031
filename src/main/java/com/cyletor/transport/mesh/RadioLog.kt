package com.cyletor.transport.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What a radio link has done, one line a step, for its caller to show.
 * Only the latest [MAX_LINES] lines are kept.
 */
class RadioLog {
    /**
     * update retries when another add slips in, so lines added from several coroutines at once are
     * all kept.
     */
    private val _lines = MutableStateFlow<List<String>>(emptyList())

    /** The kept lines, newest last. */
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    /** Appends [line], dropping the oldest once more than [MAX_LINES] are kept. */
    fun add(line: String) = _lines.update { (it + line).takeLast(MAX_LINES) }

    companion object {
        const val MAX_LINES = 200
    }
}
