package ru.valvotra.vpn.net.road

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Гонка проб кандидатов: одновременно не больше `maxParallel` (при `staggerMs > 0` — ступенчатый
 * старт), каждый результат уходит в [judge], отброшенные [keep]-ом пробы отменяются.
 * D-пробы ждут mirror-гейт.
 */
private class ProbeAllRace(
    private val params: RaceParams,
    private val candidates: List<Road>,
    private val judge: (Road, ProbeResult) -> Unit,
    private val keep: (Road) -> Boolean,
    private val service: RoadService,
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        // Unlimited capacity, so a finishing probe never waits for this loop to receive.
        val results = Channel<Pair<Road, ProbeResult>>(Channel.UNLIMITED)
        // Keyed by road id, so results are matched back by id.
        val inFlight = linkedMapOf<String, Pair<Road, Job>>()
        var holdGate: Job? = null
        var next = 0

        if (params.mirrorDelayMs > 0 && candidates.any { it.kind == RoadKind.D }) {
            // гейт нужен только при включённой задержке и наличии D-кандидатов
            holdGate = scope.launch { MirrorGateDelay(params)(this) }
        }

        // стартует пробу следующего подходящего кандидата; D-дороги ждут гейт.
        // true — запустил.
        fun startNext(): Boolean {
            while (next < candidates.size) {
                val road = candidates[next++]
                if (!keep(road)) continue
                val hold = if (holdGate != null && road.kind == RoadKind.D) holdGate else null
                inFlight[road.id] =
                    road to scope.launch { ProbeRaceStarter(results, road, service, params, hold)(this) }
                return true
            }
            return false
        }

        // все кандидаты запущены и в полёте остались только D-пробы => держать их дальше
        // незачем: отпускаем гейт.
        fun releaseMirror() {
            if (next >= candidates.size) {
                val onlyMirror =
                    inFlight.values.all { it.first.kind == RoadKind.D }
                // Cancelling the gate completes it, so join() returns and the waiting D probes go
                // ahead.
                if (onlyMirror) holdGate?.cancel()
            }
        }

        fun fill() {
            while (inFlight.size < params.maxParallel) {
                if (!startNext() || params.staggerMs > 0) break // ступенчато: поодиночке, по таймеру
            }
        }

        fill()
        // If every candidate started at once and only D probes remain, the gate is released now.
        releaseMirror()
        while (true) {
            if (inFlight.isEmpty()) { // исчерпали (или все отменены)
                holdGate?.cancel()
                return results.close()
            }
            // ступенчатый интервал + следующий ещё не стартовал (пул не полон, есть кого звать)
            // => ждём либо результат, либо истечения интервала => зовём ещё одного.
            // onTimeout даёт null — запуск делается снаружи.
            val event: Pair<Road, ProbeResult>? =
                if (params.staggerMs > 0 && next < candidates.size && inFlight.size < params.maxParallel) {
                    select {
                        results.onReceive { it }
                        onTimeout(params.staggerMs) { null }
                    }
                } else {
                    results.receive()
                }
            // The stagger interval passed without a result, so one more candidate is started.
            if (event == null) {
                startNext()
                releaseMirror()
                continue
            }
            val (road, result) = event
            // A dropped probe may still deliver a result; it is not judged.
            if (inFlight.remove(road.id) != null) { // уже снятые пробы игнорируем
                judge(road, result)
                // judge can change what keep accepts, so every in-flight probe is rechecked; the
                // keys are copied before any removal.
                val removed = inFlight.keys.filter { !keep(inFlight[it]!!.first) }
                removed.forEach { inFlight.remove(it)?.second?.cancel() }
                fill()
                releaseMirror()
            }
        }
    }
}
