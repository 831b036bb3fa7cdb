package ru.valvotra.vpn.domain.perapp

/**
 * Curated per-app defaults.
 *
 *   1. [HARD_BYPASS] — the baked hard-bypass baseline.
 *   2. [SEED_V1] — curated domestic apps.
 *   3. [FOREIGN_VPN_REQUIRED] — foreign apps blocked in RU.
 *   4. [ALWAYS_TUNNEL] — apps that the server can never add to the bypass.
 */
object PerAppDefaults {

    /** Baked hard-bypass baseline, copied from [RuHardBypassList.PACKAGES]. */
    val HARD_BYPASS: Set<String> = RuHardBypassList.PACKAGES.toCollection(LinkedHashSet())

    /** Yandex browser family — ALWAYS tunneled (part of [ALWAYS_TUNNEL]). */
    val YANDEX_BROWSER: Set<String> = linkedSetOf(
        "com.yandex.browser",
        "com.yandex.browser.lite",
        "com.yandex.browser.corp",
    )

    /** Curated domestic apps, first version of the seed set. */
    val SEED_V1: Set<String> = linkedSetOf(
        "ru.sberbankmobile",            // Сбер
        "ru.sberbankmobile.digital",    // Сбер
        "com.idamob.tinkoff.android",   // Т-Банк
        "ru.vtb24.mobilebanking.android", // ВТБ
        "ru.alfabank.mobile.android",   // Альфа-Банк
        "ru.gazprombank.android.mobilebank.app", // Газпромбанк
        "ru.pochta.bank",               // Почта Банк
        "ru.raiffeisennews",            // Райффайзен
        "ru.ozon.fintech.finance",      // Ozon Пэй
        "ru.rostel",                    // Ростелеком
        "ru.emias.app",                 // ЕМИАС.Инфо
        "com.gnivts.selfemployment",    // Мой налог
        "ru.mosenergosbyt.app",         // Мосэнергосбыт
        "com.vkontakte.android",        // VK
        "com.vk.vkvideo",               // VK Видео
        "ru.oneme.app",                 // Max мессенджер
        "ru.mts.mymts",                 // Мой МТС
        "com.wildberries.ru",           // Wildberries
        "ru.ozon.app.android",          // Ozon
        "ru.beru.android",              // Яндекс Маркет
        "com.lamoda.android",           // Lamoda
        "ru.goldapple.app",             // Золотое яблоко
        "com.dns_shop.dnsshopru",       // DNS
        "com.detmir.recommendation",    // Детский Мир
        "com.avito.android",            // Авито
        "ru.auto.ara",                  // AUTO.RU
        "ru.hh.android",                // hh.ru
        "ru.profi.client",              // PROFI.RU
        "ru.kinopoisk",                 // Кинопоиск
        "ru.rt.video.app.mobile",       // Wink
        "ru.more.play",                 // More.tv
        "ru.ivi.client",                // ivi
        "gpm.tnt_premier.features.player", // Premier
        "ru.rutube.app",                // RUTUBE
        "ru.yandex.taxi",               // Яндекс Go
        "com.citymobil",                // Ситимобил
        "ru.yandex.lavka",              // Яндекс Лавка
        "ru.samokat.android",           // Самокат
        "ru.vkusvill.android",          // ВкусВилл
        "com.tander.magnit",            // Магнит
        "com.x5.foodru",                // X5
        "ru.rzd.pass",                  // РЖД Пассажирам
        "ru.tutu.tutu",                 // TUTU.RU
        "ru.aviasales",                 // Aviasales
        "ru.dublgis.dgismobile",        // 2GIS
        "ru.yandex.yandexmaps",         // Яндекс Карты
        "com.yandex.browser",           // Yandex browser main
        "ru.nspk.mirpay",               // Mir Pay
        "ru.sbp.pay",                   // СБП
        "ru.yandex.pay",                // Yandex Pay
    )

    /** Foreign apps blocked in RU. */
    val FOREIGN_VPN_REQUIRED: Set<String> = linkedSetOf(
        "com.instagram.android",        // Instagram
        "com.facebook.katana",          // Facebook
        "com.facebook.orca",            // Messenger
        "com.whatsapp",                 // WhatsApp
        "com.twitter.android",          // X
        "com.google.android.youtube",   // YouTube
        "com.discord",                  // Discord
        "org.thoughtcrime.securesms",   // Signal
        "com.linkedin.android",         // LinkedIn
        "org.telegram.messenger",       // Telegram
        "com.instagram.barcelona",      // Threads
        "com.snapchat.android",         // Snapchat
    )

    /** Apps that are always tunneled: [FOREIGN_VPN_REQUIRED], [YANDEX_BROWSER], Yandex search and Telegram clients. */
    val ALWAYS_TUNNEL: Set<String> = LinkedHashSet<String>().apply {
        // Object properties initialise in declaration order, so FOREIGN_VPN_REQUIRED and
        // YANDEX_BROWSER must stay declared above ALWAYS_TUNNEL. If they moved below it, they
        // would still be null while this block runs, and initialising the object would fail. The
        // set only vetoes server `add` entries in HardBypassPolicy.effective. A package that is
        // both baked and listed here still stays in the bypass, because membership here never
        // removes baked entries. That matters for "com.yandex.browser", which appears in both
        // SEED_V1 and YANDEX_BROWSER.
        addAll(FOREIGN_VPN_REQUIRED)
        addAll(YANDEX_BROWSER)
        // Overlaps with the earlier sets are harmless: the LinkedHashSet ignores duplicates, for
        // example "org.telegram.messenger" if it were repeated. The first insertion fixes the
        // iteration order. Nothing in effective depends on that order, because it uses this set
        // only for membership checks.
        addAll(
            listOf(
                "com.yandex.searchapp",
                "ru.yandex.searchplugin",
                "org.telegram.messenger.web",
                "org.telegram.plus",
                "org.thunderdog.challegram",
                "app.nicegram",
            )
        )
    }
}
