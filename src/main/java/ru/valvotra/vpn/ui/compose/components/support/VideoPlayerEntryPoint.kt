/*
 * Exposes the singleton Hilt component's OkHttpClient to code without constructor injection, such
 * as the video composable.
 */
package ru.valvotra.vpn.ui.compose.components.support

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

@EntryPoint
@InstallIn(SingletonComponent::class)
interface VideoPlayerEntryPoint {
  fun okHttpClient(): OkHttpClient
}
