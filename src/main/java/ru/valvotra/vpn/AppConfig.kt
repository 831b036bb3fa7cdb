package ru.valvotra.vpn

/** App-wide constants shared by the core manager, the services and the handlers. */
object AppConfig {
    const val TAG = "ValvotraVPN"

    /** The status broadcast the UI listens to (int extra "key"). */
    const val BROADCAST_ACTION_ACTIVITY = "ru.valvotra.vpn.action.activity"

    /** The messages the running service listens to (int extra "key", extra "content"). */
    const val BROADCAST_ACTION_SERVICE = "ru.valvotra.vpn.action.service"

    /**
     * IPv4 routes of the tunnel when the LAN is bypassed: every public range, leaving out this
     * network, 10/8, 100.64/10, loopback, link-local, 172.16/12, 192.168/16 and multicast/reserved.
     */
    val ROUTED_IP_LIST = listOf(
        "1.0.0.0/8", "2.0.0.0/7", "4.0.0.0/6", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4",
        "32.0.0.0/3", "64.0.0.0/3", "96.0.0.0/6", "100.0.0.0/10", "100.128.0.0/9", "101.0.0.0/8",
        "102.0.0.0/7", "104.0.0.0/5", "112.0.0.0/5", "120.0.0.0/6", "124.0.0.0/7", "126.0.0.0/8",
        "128.0.0.0/3", "160.0.0.0/5", "168.0.0.0/8", "169.0.0.0/9", "169.128.0.0/10", "169.192.0.0/11",
        "169.224.0.0/12", "169.240.0.0/13", "169.248.0.0/14", "169.252.0.0/15", "169.255.0.0/16",
        "170.0.0.0/7", "172.0.0.0/12", "172.32.0.0/11", "172.64.0.0/10", "172.128.0.0/9", "173.0.0.0/8",
        "174.0.0.0/7", "176.0.0.0/4", "192.0.0.0/9", "192.128.0.0/11", "192.160.0.0/13",
        "192.169.0.0/16", "192.170.0.0/15", "192.172.0.0/14", "192.176.0.0/12", "192.192.0.0/10",
        "193.0.0.0/8", "194.0.0.0/7", "196.0.0.0/6", "200.0.0.0/5", "208.0.0.0/4",
    )
}
