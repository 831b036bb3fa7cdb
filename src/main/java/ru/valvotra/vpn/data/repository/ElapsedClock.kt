/*
 * Supplies milliseconds since boot, sleep included, as a callable function.
 */
package ru.valvotra.vpn.data.repository

import android.os.SystemClock

internal val ElapsedClock: () -> Long = SystemClock::elapsedRealtime
