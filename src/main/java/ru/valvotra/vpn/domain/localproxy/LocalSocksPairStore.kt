package ru.valvotra.vpn.domain.localproxy

/**
 * Reads and writes the whole (user, pass) pair as one unit. [box] is the current store, [legacy] the old one;
 * new credentials are minted only when neither holds a complete pair.
 */
internal object LocalSocksPairStore {

    /**
     * The current store wins, then a complete legacy pair, and a new pair is minted only if
     * neither is complete.
     */
    fun getOrCreate(box: PairCell, legacy: OldPairCell, mint: () -> LocalSocksCredentials): LocalSocksCredentials {
        val (u, p) = box.read()
        val validNew = LocalSocksAuthPolicy.validCredentials(u, p)
        val (ou, op) = legacy.read()

        // A half-filled current store is ignored and later overwritten with the whole chosen pair.
        val creds = if (validNew != null) validNew
                    else LocalSocksAuthPolicy.validCredentials(ou, op) ?: mint()

        // Write the whole pair whenever the current store does not already hold a complete one.
        if (validNew == null) box.write(creds.user, creds.pass)

        // Clear the legacy store once it held anything, even a single half.
        if (ou != null || op != null) legacy.clear()

        return creds
    }

}
