/*
 * Reports uncaught failures of upgrade coroutines to RoadService.onError, labelled "road upgrade
 * failed".
 */
package ru.valvotra.vpn.net.road

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The CoroutineExceptionHandler key lets launch find this handler in a coroutine context.
 */
private class UpgradeExceptionHandler(private val service: RoadService) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) =
            service.onError("road upgrade failed", exception)
}
