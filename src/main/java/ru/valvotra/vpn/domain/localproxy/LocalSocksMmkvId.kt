/*
 * Declares one string constant; the file-level JvmName compiles it into class
 * LocalSocksPairStoreKt.
 */
@file:JvmName("LocalSocksPairStoreKt")

package ru.valvotra.vpn.domain.localproxy

internal const val LOCAL_SOCKS_MMKV_ID = "LOCAL_SOCKS"
