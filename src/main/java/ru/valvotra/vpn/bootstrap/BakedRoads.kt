/*
 * Build-time fallback seeds for a first installation: two bare host names, their https origins,
 * raw-IP seed strings and a list of sleeping domains. BootstrapTuning reuses MAIN as its primary
 * host, parses both seed strings with IpSeedPair.parseList, and passes SLEEPING_DOMAINS on
 * unchanged.
 */
package ru.valvotra.vpn.bootstrap

/**
 * First-installation fallback seeds baked into the APK.
 *
 * Seed strings are comma-separated `ip|host` pairs.
 */
object BakedRoads {
    /**
     * BootstrapTuning.PRIMARY_HOST takes this value.
     */
    const val MAIN: String = "primary.example"
    const val MIRROR: String = "mirror.example"
    const val IP_SEEDS: String = "203.0.113.1|primary.example,203.0.113.2|mirror.example"
    /**
     * Parsed into BootstrapTuning.SLEEPING_IP_SEEDS for the SLEEPING launch; all 30 pairs use
     * primary.example as the host.
     */
    const val SLEEPING_IP_SEEDS: String = "203.0.113.10|primary.example,203.0.113.11|primary.example,203.0.113.12|primary.example,203.0.113.13|primary.example,203.0.113.14|primary.example,203.0.113.20|primary.example,203.0.113.21|primary.example,203.0.113.22|primary.example,203.0.113.23|primary.example,203.0.113.24|primary.example,203.0.113.30|primary.example,203.0.113.31|primary.example,203.0.113.32|primary.example,203.0.113.33|primary.example,203.0.113.34|primary.example,203.0.113.40|primary.example,203.0.113.41|primary.example,203.0.113.42|primary.example,203.0.113.43|primary.example,203.0.113.44|primary.example,203.0.113.50|primary.example,203.0.113.51|primary.example,203.0.113.52|primary.example,203.0.113.53|primary.example,203.0.113.54|primary.example,203.0.113.60|primary.example,203.0.113.61|primary.example,203.0.113.62|primary.example,203.0.113.63|primary.example,203.0.113.64|primary.example"

    /**
     * These carry the https scheme, unlike MAIN and MIRROR, which are bare host names.
     */
    const val MAIN_ORIGIN: String = "https://primary.example"
    const val MIRROR_ORIGIN: String = "https://mirror.example"

    /**
     * A plain val rather than const, because a List cannot be a compile-time constant.
     */
    val SLEEPING_DOMAINS: List<String> = listOf(
        "sleeping01.example",
        "sleeping02.example",
        "sleeping03.example",
        "sleeping04.example",
        "sleeping05.example",
        "sleeping06.example",
        "sleeping07.example",
        "sleeping08.example",
        "sleeping09.example",
        "sleeping10.example",
        "sleeping11.example",
        "sleeping12.example",
        "sleeping13.example",
        "sleeping14.example",
        "sleeping15.example",
        "sleeping16.example",
    )
}
