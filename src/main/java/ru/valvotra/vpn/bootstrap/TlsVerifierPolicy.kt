package ru.valvotra.vpn.bootstrap

import javax.net.ssl.HostnameVerifier

import okhttp3.OkHttpClient

/** Policy for TLS hostname verification used by channel clients. */
object TlsVerifierPolicy {
    /** Default (strict) hostname verifier taken from a stock OkHttp client. */
    val standard: HostnameVerifier by lazy { OkHttpClient().hostnameVerifier }
}
