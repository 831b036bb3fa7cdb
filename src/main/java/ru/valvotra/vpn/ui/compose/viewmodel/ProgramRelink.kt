/*
 * Runs restore and hide requests for unlinked programs one at a time and reports each outcome
 * through the shared note flow. Both public calls go through start, which marks the program id as
 * busy, clears the note and saves the owner() value before launching on the given scope. On
 * success the program is removed from the seats snapshot, a done note is set and reread runs; on
 * failure refusalOf builds the note and reread still runs. A result is ignored if owner() has
 * changed since the launch, and busy is reset in every case.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.valvotra.vpn.data.model.UnlinkDeviceResponse
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.ui.compose.subscription.GiftNote
import ru.valvotra.vpn.ui.compose.subscription.SeatsView

/**
 * Восстановление и скрытие отвязанных программ. Одновременно выполняется не больше
 * одного действия.
 */
class ProgramRelink(
    private val scope: CoroutineScope,
    private val repository: ApiRepository,
    private val seats: MutableStateFlow<SeatsView?>,
    private val note: MutableStateFlow<GiftNote?>,
    private val owner: () -> Int,
    private val reread: suspend () -> Unit,
) {
    /** Id программы, над которой сейчас выполняется действие. null — ничего не едет. */
    private val _busy = MutableStateFlow<Int?>(null)
    val busy = _busy.asStateFlow()

    /** Вернуть программу на устройство. */
    fun restore(id: Int, onDone: () -> Unit = {}) = start(id, Relink.RESTORE, onDone)

    /** Убрать программу из списка. */
    fun hide(id: Int) = start(id, Relink.HIDE) {}

    private enum class Relink(val done: String, val refusedHeading: String) {
        RESTORE("Готово, программа снова подключена.", "Не удалось вернуть устройство"),
        HIDE("Готово, программа удалена из списка.", "Не удалось удалить устройство"),
    }

    private fun start(id: Int, action: Relink, onDone: () -> Unit) {
        // A second call while any action is running is ignored, even for another id.
        if (_busy.value != null) return
        _busy.value = id
        note.value = null
        val gen = owner()
        scope.launch {
            try {
                // A blank server message falls back to the action's fixed text: a message of "  "
                // trims to empty and becomes the RESTORE or HIDE done string.
                val message = call(action, id).message?.trim()?.takeIf { it.isNotEmpty() }
                    ?: action.done
                // Ответ пришёл уже для другого владельца — ничего не меняем.
                if (gen != owner()) return@launch
                drop(id)
                note.value = GiftNote(message, GiftNote.Kind.DONE)
                reread()
                onDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it reaches the scope instead of becoming an
                // error note.
                throw e
            } catch (e: Exception) {
                Log.w("ProgramRelink", "relink $action failed", e)
                if (gen != owner()) return@launch
                val refusal = refusalOf(e, action)
                note.value = refusal
                reread()
                // restore's onDone still runs when the outcome is UNKNOWN (no HTTP answer, no
                // server text, or 429), but not after a REFUSED note.
                if (refusal.kind == GiftNote.Kind.UNKNOWN && action == Relink.RESTORE) {
                    onDone()
                }
            } finally {
                _busy.value = null
            }
        }
    }

    private suspend fun call(
        action: Relink,
        id: Int,
    ): UnlinkDeviceResponse = when (action) {
        Relink.RESTORE -> repository.restoreProgram(id)
        Relink.HIDE -> repository.hideProgram(id)
    }

    /** Убрать программу из открытого снимка, если она там ещё есть. */
    private fun drop(id: Int) {
        val value = seats.value ?: return
        // If the snapshot is null or no longer holds the id, nothing is written.
        if (value.unlinked.none { it.programId == id }) return
        seats.value = value.copy(
            unlinked = value.unlinked.filterNot { it.programId == id },
        )
    }

    private fun refusalOf(e: Exception, action: Relink): GiftNote {
        if (e !is HttpException) return GiftNote(
            RELINK_NO_ANSWER,
            GiftNote.Kind.UNKNOWN
        )
        val text = ServerRefusal.serverMessage(e) ?: return GiftNote(
            RELINK_NO_ANSWER,
            GiftNote.Kind.UNKNOWN
        )
        // A 429 keeps the server text but is marked UNKNOWN and gets no heading.
        if (e.code() == TOO_MANY_REQUESTS)
            return GiftNote(text, GiftNote.Kind.UNKNOWN)
        return GiftNote(text, GiftNote.Kind.REFUSED, heading = action.refusedHeading)
    }
}

private const val RELINK_NO_ANSWER = "Ответ не пришёл — список обновлён."

private const val TOO_MANY_REQUESTS = 429
