/*
 * Names which of five rungs produced a subscription body; SubscriptionResolution carries it beside
 * that body.
 */
package ru.valvotra.vpn.domain.connection

enum class SubscriptionRung { PRIMARY, HOST_FAILOVER, DR_TIER, CACHED_BODY, SYNTH }
