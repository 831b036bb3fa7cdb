/*
 * Checks device sign-in with the app's own AuthTokenManager as the token store. signIn must save
 * the issued token, and /me must load with it. After the backend expires all tokens, the next /me
 * call must still succeed by re-entering, leaving a new, different token stored.
 */
package ru.valvotra.vpn.data.auth

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.stub.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInTest {
    private val backend = StandInBackend.startForApp()

    @After
    fun stop() = backend.stop()

    @Test
    fun deviceAuthStoresJwtMeLoadsWithItAndA401ReEnters() = runBlocking {
        val tokens = AuthTokenManager(RuntimeEnvironment.getApplication())
        val graph = StandInGraph(RuntimeEnvironment.getApplication(), backend, tokens = tokens)

        val first = graph.signIn()
        assertEquals(first, tokens.getToken())
        // /me only answers a request that carries the token.
        assertEquals("inactive", graph.api.me().subscription?.status)

        // After expiry the same call must still return a user, and the stored token must have been
        // replaced.
        backend.expireTokens()
        assertNotNull(graph.api.me().user)
        val second = tokens.getToken()
        assertNotNull(second)
        assertNotEquals(first, second)
    }
}
