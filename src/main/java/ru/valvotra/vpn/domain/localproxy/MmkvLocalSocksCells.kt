package ru.valvotra.vpn.domain.localproxy

import com.tencent.mmkv.MMKV

/** The local SOCKS pair in its own MMKV instance [LOCAL_SOCKS_MMKV_ID]. */
internal class MmkvPairCell(
    private val box: MMKV = MMKV.mmkvWithID(LOCAL_SOCKS_MMKV_ID, MMKV.MULTI_PROCESS_MODE),
) : PairCell {
    override fun read(): Pair<String?, String?> = box.decodeString(USER) to box.decodeString(PASS)

    override fun write(user: String, pass: String) {
        box.encode(USER, user)
        box.encode(PASS, pass)
    }

    private companion object {
        const val USER = "user"
        const val PASS = "pass"
    }
}

/**
 * The pair as the settings store (`SETTING`) held it before it got its own instance; cleared with
 * [BoxScrub], so the old values do not linger in the freed space.
 */
internal class MmkvOldPairCell(
    private val box: MMKV = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE),
) : OldPairCell {
    override fun read(): Pair<String?, String?> = box.decodeString(OLD_USER) to box.decodeString(OLD_PASS)

    override fun clear() = BoxScrub.remove(
        object : ScrubBox {
            override fun encode(key: String, value: ByteArray): Boolean = box.encode(key, value)
            override fun trim() = box.trim()
            override fun totalSize(): Long = box.totalSize()
            override fun removeValueForKey(key: String) = box.removeValueForKey(key)
        },
        listOf(OLD_USER, OLD_PASS),
    )

    private companion object {
        const val OLD_USER = "pref_local_socks_user"
        const val OLD_PASS = "pref_local_socks_pass"
    }
}
