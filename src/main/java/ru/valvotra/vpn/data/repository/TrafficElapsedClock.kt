/*
 * A separate clock function, also reading milliseconds since boot including sleep.
 */
package ru.valvotra.vpn.data.repository

import android.os.SystemClock

internal val TrafficElapsedClock: () -> Long = SystemClock::elapsedRealtime
