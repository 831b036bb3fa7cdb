package ru.valvotra.vpn.domain.connection

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks whether traffic gets through the tunnel.
 *
 * Up to two rounds run, the second one starting [ATTEMPT_MS] after the first. Each round asks our
 * server and a neutral host at the same time. The first successful answer settles the verdict; if none
 * arrives within [WINDOW_MS], the check fails.
 */
object TrafficCheck {
  /**
   * Two rounds give WINDOW_MS = 2 * 4000 = 8000 ms; the second round starts at 4000 ms and has the
   * remaining 4000 ms.
   */
  const val ATTEMPTS = 2

  /** Delay between the starts of two consecutive rounds. */
  const val ATTEMPT_MS = 4_000L

  /** Overall time limit for [passes]. */
  const val WINDOW_MS = ATTEMPTS * ATTEMPT_MS

  /** Whether [probe] passes at least once over at most two staggered rounds of one request race. */
  suspend fun passes(probe: TrafficProbe): Boolean =
    withTimeoutOrNull(WINDOW_MS) {
      coroutineScope {
        // Capacity equals the number of rounds, so every send completes without a waiting
        // receiver.
        val verdicts = Channel<Boolean>(ATTEMPTS)
        // Round i starts after i * ATTEMPT_MS.
        val rounds = List(ATTEMPTS) { i ->
          launch {
            delay(i * ATTEMPT_MS)
            verdicts.send(attempt(probe))
          }
        }
        // First success settles it.
        val passed = (0 until ATTEMPTS).any { verdicts.receive() }

        // Stop rounds that are still in flight.
        rounds.forEach { it.cancel() }
        passed
      }
    } ?: false

  /**
   * One round: asks our server and a neutral host at once; any yes passes the round.
   */
  internal suspend fun attempt(probe: TrafficProbe): Boolean =
    coroutineScope {
      val answers = Channel<Boolean>(2)
      val voices = listOf(
        launch { answers.send(safely { probe.ours() }) },
        launch { answers.send(safely { probe.neutral() }) },
      )
      // First yes settles the round.
      val passed = voices.indices.any { answers.receive() }
      // Without this cancel, coroutineScope would wait for the slower request even after a yes.
      voices.forEach { it.cancel() }
      passed
    }

  /** A failed request counts as no; cancellation is passed on. */
  internal suspend fun safely(request: suspend () -> Boolean): Boolean =
    try {
      request()
    } catch (e: CancellationException) {
      // Rethrown so cancellation from the timeout or a settled race ends the request instead of
      // counting as no.
      throw e
    } catch (e: Exception) {
      false
    }
}
