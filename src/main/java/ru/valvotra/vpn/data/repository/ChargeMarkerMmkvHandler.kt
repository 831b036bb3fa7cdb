/*
 * Acts as the MMKV handler for the charge marker file and turns MMKV's file-corruption callbacks
 * into a recovery strategy chosen by chargeMarkerRecovery.
 */
package ru.valvotra.vpn.data.repository

import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

// Оба сигнала повреждения файла решаются общим chargeMarkerRecovery; логи MMKV не перенаправляются.
internal object ChargeMarkerMmkvHandler : MMKVHandler {
    /**
     * Both callbacks pass the same ChargeMarkerFault.PROCESS, so chargeMarkerRecovery gets only
     * the mmapID and cannot tell a CRC mismatch from a bad file length.
     */
    override fun onMMKVCRCCheckFail(mmapID: String?): MMKVRecoverStrategic =
        chargeMarkerRecovery(mmapID, ChargeMarkerFault.PROCESS)

    override fun onMMKVFileLengthError(mmapID: String?): MMKVRecoverStrategic =
        chargeMarkerRecovery(mmapID, ChargeMarkerFault.PROCESS)

    override fun mmkvLog(level: MMKVLogLevel?, file: String?, line: Int, function: String?, message: String?) {}

    override fun wantLogRedirecting(): Boolean = false
}
