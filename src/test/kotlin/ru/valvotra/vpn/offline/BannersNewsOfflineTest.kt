/*
 * Signs in through StandInGraph against the backend started for the app and checks that banners
 * and news load. It then checks the offline server list: ServerSnapshotStore keeps the last online
 * list on persistence, and OfflineServerListPolicy falls back to it once the backend is gone.
 * HardcodedServers.LIST is used only while nothing is stored.
 */
package ru.valvotra.vpn.offline

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.di.OfflineModule
import ru.valvotra.vpn.promo.BannerParser
import ru.valvotra.vpn.promo.BannerType
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.OfflineServerListPolicy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BannersNewsOfflineTest {
    private val backend = StandInBackend.startForApp()
    /**
     * A getter, so the application is looked up each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun bannersAndNewsLoad() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }
        // parseEnvelope's result is nullable; !! fails the test on null.
        val banners = BannerParser.parseEnvelope(graph.api.banners())!!
        assertEquals(listOf(BannerType.IMPORTANT, BannerType.PROMO), banners.map { it.type })
        val news = graph.api.news().news
        assertEquals(listOf(2), news.filter { it.priority == "important" }.map { it.id })
    }

    @Test
    fun serverListIsKeptAndUsedWhenTheServerCannotBeReachedHardcodedListLast() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }
        val persistence = OfflineModule.provideSnapshotPersistence()
        val store = ServerSnapshotStore(persistence, OfflineModule.provideSnapshotStoreScope())
        // With nothing stored, the policy falls back to the hardcoded list.
        assertEquals(HardcodedServers.LIST, OfflineServerListPolicy.resolveOfflineServers(store.snapshot.value?.servers, null))

        val live = graph.api.getServers()!!.servers
        store.recordOnlineList(live)
        // Recording runs in the store's scope, so the test waits up to 5 seconds for the snapshot
        // to appear.
        withTimeout(5_000) { store.snapshot.first { it != null } }

        backend.stop()
        assertNull(graph.api.getServers())
        // A new store over the same persistence models a restart; its snapshot is read at once,
        // without waiting.
        val afterRestart = ServerSnapshotStore(persistence, OfflineModule.provideSnapshotStoreScope())
        assertEquals(live, OfflineServerListPolicy.resolveOfflineServers(afterRestart.snapshot.value?.servers, null))
    }
}
