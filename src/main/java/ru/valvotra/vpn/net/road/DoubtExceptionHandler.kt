/*
 * Reports uncaught failures of doubt coroutines to RoadService.onError, under one fixed label.
 */
package ru.valvotra.vpn.net.road

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Ловец сбоев doubt-корутин: передаёт их в [RoadService.onError]. */
private class DoubtExceptionHandler(private val service: RoadService) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Only the exception is forwarded; the failing coroutine's context is dropped, so every report
     * carries the same label.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) =
            service.onError("road doubt failed", exception)
}
