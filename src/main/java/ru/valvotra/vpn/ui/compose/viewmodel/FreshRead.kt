package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.Job

/**
 * A read counts as fresh while its request is still running, or for 30 seconds after it was
 * answered.
 */
class FreshRead(
    private val clock: ProfileClock,
) {
    private var answeredAt: Long? = null
    private var job: Job? = null

    fun started(job: Job) {
        this.job = job
    }

    fun answered() {
        answeredAt = clock.monoMs()
    }

    fun forget() {
        job = null
        answeredAt = null
    }

    fun fresh(): Boolean {
        val running = job?.isActive == true
        // A running job is fresh at any age. Otherwise an answer at 10_000 ms stays fresh through
        // 39_999 ms, and a read never answered is stale.
        return running || answeredAt?.let { clock.monoMs() - it < 30_000L } ?: false
    }
}
