package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Решает, когда перечитывать профиль: при первом ответе и при возврате на передний план
 * не раньше, чем через [periodMs] после прошлой отметки.
 */
internal class ProfileRefreshGate(private val periodMs: Long = FOREGROUND_REFRESH_MS) {
    private var armed = false
    private var markMs: Long? = null
    private var started = false

    /** Первый выход на передний план только ставит отметку; true — период истёк. */
    fun onForeground(nowMs: Long): Boolean {
        // Local copy keeps the previous mark after the field is overwritten. null means no
        // foreground has been seen yet.
        val markMs = this.markMs
        // With periodMs 300 000, a mark at 1 000 blocks returns until 301 000. A blocked call does
        // not move the mark.
        if (markMs != null && nowMs - markMs < periodMs) return false
        this.markMs = nowMs
        if (markMs == null) return false
        armed = true
        return true
    }

    /**
     * The first call always gives START and drops any pending return. After that, RETURN is given
     * once per armed foreground.
     */
    fun onLiveMe(): LiveMeRefresh? = when {
        !started -> {
            started = true
            armed = false
            LiveMeRefresh.START
        }
        armed -> {
            armed = false
            LiveMeRefresh.RETURN
        }
        else -> null
    }
}
