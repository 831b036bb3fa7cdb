package ru.valvotra.vpn.data.repository

import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVRecoverStrategic

/**
 * Формат (4 поля, разделитель "|"): atMs|planId|devices|methodId.
 * planId непустой; при любом ломаном поле decode возвращает null.
 */
data class ChargeMarker(val atMs: Long, val planId: String, val devices: Int, val methodId: Int) {
    /**
     * Example: ChargeMarker(1000, "p", 2, 3) encodes to "1000|p|2|3".
     */
    fun encode(): String = listOf(atMs, planId, devices, methodId).joinToString(SEPARATOR)

    companion object {
        private const val SEPARATOR = "|"

        fun decode(raw: String?): ChargeMarker? {
            raw ?: return null
            val parts = raw.split(SEPARATOR)
            // Exactly four parts are needed. A planId containing "|" yields more parts, so decode
            // returns null.
            if (parts.size != 4) return null
            val atMs = parts[0].toLongOrNull() ?: return null
            val planId = parts[1].takeIf { it.isNotBlank() } ?: return null
            val devices = parts[2].toIntOrNull() ?: return null
            val methodId = parts[3].toIntOrNull() ?: return null
            return ChargeMarker(atMs, planId, devices, methodId)
        }
    }
}

/**
 * A corrupted file under this ID is the only one MMKV is told to recover. Files under any other ID
 * are discarded.
 */
private const val CHARGE_MARKER_MMKV_ID = "CHARGE_MARKER"
private const val CHARGE_MARKER_KEY = "quick_pay_in_flight"
private const val CHARGE_MARKER_TAG = "ChargeMarker"

// Срок жизни маркера: протухший маркер — не вечный бан.
const val CHARGE_MARKER_TTL_MS = 15L * 60 * 1000

// Держится ли бан сейчас: протухший маркер стирается, нечитаемый заменяется свежим.
fun ChargeMarkerStore.banAlive(now: Long = System.currentTimeMillis()): Boolean = when (val read = read()) {
    MarkerRead.Absent -> false
    // Нечитаемый маркер заменяем свежим с текущим временем: бан остаётся, но истечёт по TTL,
    // а не будет держаться вечно.
    MarkerRead.Unreadable -> {
        write(ChargeMarker(now, UNREADABLE_PLAN, 0, 0))
        true
    }
    is MarkerRead.Present -> when {
        // Часы ушли назад — переносим отметку на now, чтобы TTL отсчитывался заново.
        now < read.marker.atMs -> {
            write(read.marker.copy(atMs = now))
            true
        }
        // This is the TTL window. A marker written at 1000 keeps the ban until now reaches 901000,
        // since 15 min is 900000 ms.
        now - read.marker.atMs < CHARGE_MARKER_TTL_MS -> true
        else -> {
            clear()
            false
        }
    }
}

private const val UNREADABLE_PLAN = "?"

// Сырое чтение маркера в MarkerRead: ключ есть, а значения нет или оно не разбирается,
// либо хранилище сообщило о сбое — это Unreadable, а не Absent.
fun readMarker(
    raw: () -> String?,
    present: () -> Boolean,
    onFault: (Throwable) -> Unit = {},
    faulted: () -> Boolean = { false },
): MarkerRead = try {
    val value = raw()
    // present() runs only when raw() returned null. A key that exists without a string value reads
    // as Unreadable.
    val presentWithoutValue = value == null && present()
    when {
        // A reported fault outranks the value, even one that decodes.
        faulted() -> MarkerRead.Unreadable
        value != null -> ChargeMarker.decode(value)?.let { MarkerRead.Present(it) } ?: MarkerRead.Unreadable
        presentWithoutValue -> MarkerRead.Unreadable
        else -> MarkerRead.Absent
    }
} catch (e: Exception) {
    // Any exception from raw, present or faulted becomes Unreadable, never Absent, so banAlive
    // keeps the ban.
    onFault(e)
    MarkerRead.Unreadable
}

// Восстановление повреждённого файла MMKV допускается только для хранилища маркера.
fun chargeMarkerRecovery(mmapID: String?, fault: ChargeMarkerFault): MMKVRecoverStrategic {
    // The marker file's fault is raised before recovery. A later successful writeMarker resets it.
    if (mmapID != CHARGE_MARKER_MMKV_ID) return MMKVRecoverStrategic.OnErrorDiscard
    fault.raise()
    return MMKVRecoverStrategic.OnErrorRecover
}

fun writeMarker(value: String, calls: MarkerBoxCalls, onFault: (Throwable) -> Unit = {}): Boolean = try {
    val put = calls.put(value)
    // put — единственный ответ, дошла ли запись; sync и сброс сбоя только после успешного put.
    if (put) {
        calls.sync()
        calls.fault.reset()
    }
    put
} catch (t: Throwable) { // Сбой записи не пробрасываем: вызывающий получает false.
    onFault(t)
    false
}

/**
 * Every operation uses the single CHARGE_MARKER_KEY. The fault is PROCESS, the same one
 * ChargeMarkerMmkvHandler raises.
 */
internal fun mmkvMarkerCalls(mmkv: MMKV): MarkerBoxCalls = MarkerBoxCalls(
    get = { mmkv.decodeString(CHARGE_MARKER_KEY) },
    has = { mmkv.containsKey(CHARGE_MARKER_KEY) },
    put = { value -> mmkv.encode(CHARGE_MARKER_KEY, value) },
    sync = { mmkv.sync() },
    remove = { mmkv.removeValueForKey(CHARGE_MARKER_KEY) },
    fault = ChargeMarkerFault.PROCESS,
)
