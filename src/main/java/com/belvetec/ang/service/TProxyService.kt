/*
 * Exposes start, stop and stats calls of the native tunnel library, which is loaded when the
 * object is first used.
 */
package com.belvetec.ang.service

object TProxyService {
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    @JvmStatic
    external fun TProxyStartService(configPath: String, fd: Int)

    @JvmStatic
    external fun TProxyStopService()

    @JvmStatic
    external fun TProxyGetStats(): LongArray?
}
