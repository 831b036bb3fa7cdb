package ru.valvotra.vpn.data.auth

/** Storage for the auth token used by [DeviceReentry]. */
interface TokenStore {
    /**
     * Null means no token is stored, and tokenOrRegister then registers.
     */
    suspend fun getToken(): String?
    suspend fun saveToken(token: String)
    suspend fun clearToken()
}
