package ru.valvotra.vpn.data.auth

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import ru.valvotra.vpn.domain.dr.DrEndpointResolver

/**
 * Attaches the JWT to every request whose host belongs to us and recovers once from a
 * `401` by re-entering the device:
 *
 * 1. Decide whether the host is ours: an explicit [hostScope] if given, otherwise
 *    whether the [DrEndpointResolver] can rewrite it.
 * 2. Attach the **current** JWT (re-read per call) as a `Bearer` token.
 * 3. On `401`, if [reauth] is set, re-read the token under [reentryLock]. If another
 *    call has already stored a different token, send with **that** instead of
 *    re-entering again. Otherwise call [reauth] once and retry the request exactly once
 *    with the new token. A second 401 is returned as-is (no loop).
 *
 * [hostScope] and [reauth] default to `null`, [reentryLock] to a fresh [Mutex].
 */
@Singleton
class AuthInterceptor(
    private val tokenSource: suspend () -> String?,
    private val resolver: DrEndpointResolver,
    private val hostScope: ((String) -> Boolean)? = null,
    private val reauth: (suspend () -> String?)? = null,
    private val reentryLock: Mutex = Mutex(),
) : Interceptor {

    /** Production wiring: resolver-based host scope and the lock shared by [DeviceReentry]. */
    @Inject
    constructor(
        authTokenManager: AuthTokenManager,
        resolver: DrEndpointResolver,
        reentry: DeviceReentry,
    ) : this(
        tokenSource = authTokenManager::getToken,
        resolver = resolver,
        hostScope = null,
        reauth = reentry::reenter,
        reentryLock = reentry.lock,
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!isOurs(request.url.host)) return chain.proceed(request)

        // Device-entry endpoints are sent without an `Authorization` header.
        if (request.url.encodedPath.contains("auth/device")) return chain.proceed(request)

        // Read on every call rather than cached, so a token stored by another call's re-entry is
        // picked up. A null token sends the request with no header.
        val sentToken = runBlocking { tokenSource() }
        val firstResponse = chain.proceed(withToken(request, sentToken))
        // Without a reauth hook, a 401 is handed back untouched.
        if (firstResponse.code != HTTP_UNAUTHORIZED || reauth == null) return firstResponse
        // If re-entry yields null, the original 401 goes back to the caller still open.
        val freshToken = reenterSafely(sentToken, reauth) ?: return firstResponse

        // Single retry with the freshly-obtained JWT. If it 401s again it is returned as-is.
        firstResponse.close()
        return chain.proceed(withToken(request, freshToken))
    }

    /**
     * Runs [reenterOnce] blocking on the calling OkHttp thread. Returns the fresh token,
     * or `null` if re-entry failed (the caller then returns the original 401). An
     * interrupt is re-flagged on the thread.
     */
    private fun reenterSafely(sentToken: String?, reauth: suspend () -> String?): String? =
        try {
            // This blocks the OkHttp thread while it waits for the lock and for reauth.
            runBlocking {
                reenterOnce(sentToken, reauth)
            }
        } catch (_: InterruptedException) {
            // Catching the exception clears the interrupt flag, so it is set again for code
            // further up the stack.
            Thread.currentThread().interrupt()
            null
        } catch (e: Exception) {
            // Only the exception type is logged. Any failure maps to null, so the first 401
            // stands.
            Log.w(TAG, "device re-entry failed: ${e.javaClass.simpleName}")
            null
        }

    /**
     * When hostScope is set, its answer is final, even false; the resolver is not consulted.
     */
    private fun isOurs(host: String): Boolean =
        hostScope?.invoke(host) ?: resolver.isRewritable(host)

    /**
     * header() replaces any existing Authorization value rather than adding a second one.
     */
    private fun withToken(request: Request, token: String?): Request =
        if (token != null) request.newBuilder().header("Authorization", "Bearer $token").build() else request

    /**
     * Under [reentryLock]: re-read the store — if the token is set and differs from
     * [sentToken], another caller re-entered while we waited, so that token is returned
     * without a second re-entry. Otherwise [reauth] is called and its token returned.
     */
    private suspend fun reenterOnce(sentToken: String?, reauth: suspend () -> String?): String? =
        reentryLock.withLock {
            // For example, calls A and B both sent "t1" and got 401. A re-enters and "t2" is
            // stored. B then reads "t2", which differs from "t1", so B uses it without
            // re-entering.
            val beforeReentry = tokenSource()
            // A null store, or one still holding sentToken, means nobody refreshed yet.
            if (beforeReentry != null && beforeReentry != sentToken) beforeReentry else reauth()
        }

    private companion object {
        private const val HTTP_UNAUTHORIZED = 401
        private const val TAG = "AuthInterceptor"
    }
}
