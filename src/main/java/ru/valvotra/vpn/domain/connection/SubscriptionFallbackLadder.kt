package ru.valvotra.vpn.domain.connection

import java.net.URL

import ru.valvotra.vpn.data.repository.SubscriptionBodyCache
import ru.valvotra.vpn.domain.dr.DrEndpointResolver

/**
 * Лестница fallback-источников загрузки подписки. Без multichannel — только PRIMARY;
 * иначе PRIMARY→HOST_FAILOVER→CACHED_BODY→SYNTH (или с DR_TIER в расширенной перегрузке).
 *
 * Здесь нет ни сети, ни Android — только [orderedCandidates] / [resolveImportable] /
 * [cacheFreshBody]; IO инжектится замыканиями.
 */
object SubscriptionFallbackLadder {

    /**
     * Путь-сегмент, после которого в ссылке подписки идёт uuid (`…/sub/<uuid>`).
     * Если последний сегмент пути равен ему, uuid в ссылке нет.
     */
    private const val SUB_MOUNT_SEGMENT = "sub"

    /**
     * Упорядоченный список источников загрузки подписки. PRIMARY всегда первый;
     * остальные — ТОЛЬКО при [multichannel]:
     *  - [hostFailover] — запасной хост;
     *  - [cachedBody] — локальный кэш тела (без сети);
     *  - [synth] — синтез тела локально.
     */
    fun orderedCandidates(
        primary: suspend () -> String?,
        multichannel: Boolean,
        hostFailover: suspend () -> String?,
        cachedBody: () -> String?,
        synth: () -> String?,
    ): List<SubscriptionCandidate> = buildList {
        add(SubscriptionCandidate(SubscriptionRung.PRIMARY, primary))
        if (multichannel) {
            add(SubscriptionCandidate(SubscriptionRung.HOST_FAILOVER, hostFailover))
            // These lambdas let the non-suspend cachedBody and synth fit the candidate's suspend
            // producer.
            add(SubscriptionCandidate(SubscriptionRung.CACHED_BODY) { cachedBody() })
            add(SubscriptionCandidate(SubscriptionRung.SYNTH) { synth() })
        }
    }

    /**
     * Полная лестница с DR-слотом. Без [roadService] после PRIMARY идут HOST_FAILOVER (перед ним
     * вызывается [resolveManifest]) и [drTier]; с [roadService] оба слота пропускаются, а
     * [resolveManifest] вызывается перед SYNTH. CACHED_BODY и SYNTH идут в конце в обоих случаях.
     */
    fun orderedCandidates(
        primary: suspend () -> String?,
        multichannel: Boolean,
        hostFailover: suspend () -> String?,
        drTier: suspend () -> String?,
        cachedBody: () -> String?,
        synth: () -> String?,
        roadService: Boolean = false,
        resolveManifest: suspend () -> Unit = {},
    ): List<SubscriptionCandidate> = buildList {
        add(SubscriptionCandidate(SubscriptionRung.PRIMARY, primary))
        if (multichannel) {
            if (!roadService) {
                // resolveManifest runs lazily, and only once PRIMARY has failed to give an
                // importable body.
                add(SubscriptionCandidate(SubscriptionRung.HOST_FAILOVER) {
                    resolveManifest()
                    hostFailover()
                })
                add(SubscriptionCandidate(SubscriptionRung.DR_TIER, drTier))
            }
            add(SubscriptionCandidate(SubscriptionRung.CACHED_BODY) { cachedBody() })
            add(SubscriptionCandidate(SubscriptionRung.SYNTH) {
                // With roadService the manifest is resolved only after every earlier rung has
                // fallen through.
                if (roadService) resolveManifest()
                synth()
            })
        }
    }

    /**
     * Идёт по кандидатам по порядку, пропуская пустые тела: возвращает ПЕРВЫЙ, чьё тело прошло
     * [tryImport]. `null` — никто не дал импортируемое тело.
     */
    suspend fun resolveImportable(
        candidates: List<SubscriptionCandidate>,
        tryImport: suspend (body: String) -> Boolean,
    ): SubscriptionResolution? {
        for (candidate in candidates) {
            // A blank body moves on to the next rung without calling tryImport. An exception from
            // produce() is not caught here, so it stops the ladder.
            val body = candidate.produce().nonBlankOrNull() ?: continue
            // The first importable body wins, and later rungs are never produced.
            if (tryImport(body)) return SubscriptionResolution(body, candidate.rung)
        }
        return null
    }

    /**
     * Резолвит подписку по лестнице и передаёт исход в [cacheGoodBody], если тело пришло
     * со ступени, которая кэшируется при импорте (см. [cachesOnImport]).
     */
    suspend fun resolveAndCache(
        candidates: List<SubscriptionCandidate>,
        tryImport: suspend (body: String) -> Boolean,
        cacheGoodBody: (SubscriptionResolution) -> Unit,
    ): SubscriptionResolution? {
        val resolution = resolveImportable(candidates, tryImport) ?: return null
        // This is reached only after tryImport accepted the body, so only bodies that imported are
        // cached.
        if (resolution.rung.cachesOnImport()) {
            cacheGoodBody(resolution)
        }
        return resolution
    }

    /**
     * Кэш пишут только тела PRIMARY и HOST_FAILOVER; CACHED_BODY и SYNTH (а также DR_TIER)
     * не кэшируются.
     */
    private fun SubscriptionRung.cachesOnImport(): Boolean =
        this == SubscriptionRung.PRIMARY || this == SubscriptionRung.HOST_FAILOVER

    /**
     * Кэширует свежее тело подписки. Тело не пишется, если оно пустое, если [url] указывает на
     * DR-хост или если в [url] нет uuid подписки.
     *
     *  - **DIRECT** и **MIRROR_PROXY** — тело перезаписывает кэш;
     *  - **MIRROR_SNAPSHOT** — только если кэш для этого uuid пуст;
     *  - **MIRROR_UNKNOWN** — не кэшируется.
     */
    fun cacheFreshBody(cache: SubscriptionBodyCache, url: String, body: String?, source: SubSource) {
        val good = body.nonBlankOrNull() ?: return
        // DR-origin bodies are never cached, even when the source is DIRECT.
        if (isDrOrigin(url)) return
        val mine = subUuidOf(url) ?: return
        when (source) {
            SubSource.DIRECT, SubSource.MIRROR_PROXY -> cache.put(mine, good)
            // A snapshot only fills an empty slot and never overwrites a body already cached for
            // this uuid.
            SubSource.MIRROR_SNAPSHOT -> if (cache.isEmpty(mine)) cache.put(mine, good)
            SubSource.MIRROR_UNKNOWN -> Unit
        }
    }

    /** `true` ⇒ хост URL совпадает с хостом [DrEndpointResolver.DEFAULT_DR_BASE]; ошибка разбора ⇒ `false`. */
    private fun isDrOrigin(url: String): Boolean =
        runCatching { URL(url).host.equals(DrEndpointResolver.DEFAULT_DR_BASE.host, ignoreCase = true) }
            .getOrDefault(false)

    /**
     * UUID подписки — ПОСЛЕДНИЙ сегмент пути URL (`…/sub/<uuid>` ⇒ `<uuid>`);
     * `null`, если сегмент пустой, равен [SUB_MOUNT_SEGMENT] или URL не разбирается.
     */
    fun subUuidOf(url: String): String? =
        runCatching {
            URL(url).path.trimEnd('/').substringAfterLast('/')
                .takeIf { it.isNotBlank() && it != SUB_MOUNT_SEGMENT }
        }.getOrNull()

    /**
     * A whitespace-only string counts as empty.
     */
    private fun String?.nonBlankOrNull(): String? = this?.takeIf { it.isNotBlank() }
}
