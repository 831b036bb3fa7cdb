package ru.valvotra.vpn.ui.compose.subscription

/** A mutable holder for an [UnlinkedNotice]. */
internal class NoticeHolder {
    /**
     * Null means no notice is held; it starts empty.
     */
    var value: UnlinkedNotice? = null
}
