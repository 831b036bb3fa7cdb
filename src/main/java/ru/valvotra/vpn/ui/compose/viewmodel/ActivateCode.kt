/*
 * Uppercases the code, sends it with the current device id and wraps the outcome in a Result. A
 * refusal carries the server's trimmed message or a fixed fallback, and other exceptions go
 * through ServerRefusal.humanReason.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import java.util.concurrent.CancellationException

import ru.valvotra.vpn.data.model.ActivateCodeResponse
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository

suspend fun activateCodeRequest(
    api: ApiRepository,
    code: String,
    deviceId: () -> String,
): Result<ActivateCodeResponse> {
    return try {
        val normalizedCode = code.uppercase()
        val currentDeviceId = deviceId()
        val resp = api.activateCode(normalizedCode, currentDeviceId)
        if (resp.ok) {
            Result.success(resp)
        } else {
            val msg = resp.message?.trim().orEmpty().ifEmpty { "Сервер отказал" }
            Result.failure(Exception(msg))
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(Exception(ServerRefusal.humanReason(e)))
    }
}
