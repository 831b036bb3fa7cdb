package ru.valvotra.vpn.domain.perapp

/**
 * «Российский трафик мимо туннеля»: direct-правила для RU-трафика можно
 * вырезать из списка правил и восстановить каноничной парой (domain-правило
 * и ip-правило на `geoip:ru`).
 */
object RuDirectRules {

    /** IP-паттерн российского трафика. */
    const val RU_GEOIP = "geoip:ru"

    /**
     * Маркеры российского домена в паттерне правила: правило с outbound
     * `direct`, домен которого содержит любой из токенов, считается RU-direct.
     */
    val RU_DOMAIN_TOKENS = listOf("category-ru", "qiwi", "2gis", "alfa.me", "stepik")

    /** Канонический domain-набор для восстановления. */
    val RU_RESTORE_DOMAINS = listOf(
        "geosite:category-ru",
        "domain:qiwi.com",
        "domain:2gis.com",
        "domain:alfa.me",
        "domain:stepik.org"
    )

    /**
     * Every restore domain contains its token, so a second restore adds nothing.
     */
    private val RU_DOMAIN_RULE = RoutingRule(
        outboundTag = "direct",
        domains = RU_RESTORE_DOMAINS
    )

    private val RU_IP_RULE = RoutingRule(
        outboundTag = "direct",
        ips = listOf(RU_GEOIP)
    )

    /** Правило — direct RU-правило (по домену или по `geoip:ru`)? */
    fun isRuDirect(rule: RoutingRule): Boolean {
        if (rule.outboundTag != "direct") return false
        // Substring match: one RU token among other domains marks the whole rule, so strip drops
        // its other domains and IPs too.
        if (rule.domains.any { d -> RU_DOMAIN_TOKENS.any { d.contains(it) } }) return true
        return RU_GEOIP in rule.ips
    }

    /** Убрать все RU direct-правила (домены и/или IP). Порядок остальных — прежний. */
    fun strip(rules: List<RoutingRule>): List<RoutingRule> =
        rules.filterNot { isRuDirect(it) }

    /**
     * Если в списке уже есть хоть одно RU direct-правило — вернуть его копию
     * без изменений, иначе добавить в конец каноничную пару.
     */
    fun restore(rules: List<RoutingRule>): List<RoutingRule> {
        // A single RU-direct rule of either kind skips the append, so a list holding only the IP
        // rule never gains the domain rule.
        if (rules.any { isRuDirect(it) }) return rules.toList()
        return rules + RU_DOMAIN_RULE + RU_IP_RULE
    }
}
