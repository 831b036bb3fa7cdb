package ru.valvotra.vpn.ui.compose.components.support

import okhttp3.OkHttpClient

/**
 * Accessor through which video player code obtains its OkHttpClient.
 */
interface VideoPlayerEntryPoint {
  fun okHttpClient(): OkHttpClient
}
