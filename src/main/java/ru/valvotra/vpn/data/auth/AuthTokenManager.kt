package ru.valvotra.vpn.data.auth

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Stores the JWT in Preferences DataStore and exposes it as a [Flow];
 * the interceptor reads it through [getToken] (runBlocking in OkHttp).
 */
@Singleton
class AuthTokenManager @Inject constructor(
    @ApplicationContext private val context: Context,
) : TokenStore {

    /**
     * Stored tokens live under this key name, so renaming it orphans them.
     */
    private val tokenKey = stringPreferencesKey("jwt_token")

    val tokenFlow: Flow<String?> = context.dataStore.data
        .map { prefs -> prefs[tokenKey] }

    /**
     * This takes only the current snapshot. It returns null when nothing is stored or after
     * clearToken.
     */
    override suspend fun getToken(): String? = tokenFlow.first()

    override suspend fun saveToken(token: String) {
        context.dataStore.edit { prefs -> prefs[tokenKey] = token }
    }

    override suspend fun clearToken() {
        // After removal, the interceptor sends requests without an Authorization header.
        context.dataStore.edit { prefs -> prefs.remove(tokenKey) }
    }
}
