package ru.valvotra.vpn.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.View
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import java.io.File
import java.io.PrintStream
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.ComposeMainActivity

/**
 * The start command (README): Robolectric is the host. It creates ValvotraApp from the manifest,
 * starts androidx.startup's provider, launches ComposeMainActivity against the backend stand-in on
 * 127.0.0.1 and writes a picture of each tab and the app's log to target/start/. Not part of
 * `mvn test` (surefire leaves it out unless it is named with -Dtest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    companion object {
        private lateinit var backend: StandInBackend

        /** Before the host creates the app, so that its clients are built pointing at the stand-in. */
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = StandInBackend.startForApp()
        }
    }

    private val out = File("target/start").apply { mkdirs() }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ShadowLog.stream = PrintStream(File(out, "app.log"))
        Log.i("StartApp", "backend stand-in at ${backend.baseUrl}")
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("ru.valvotra.vpn.androidx-startup")
        // The mascot stage and the island animate for ever: the test clock is driven by hand.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(ComposeMainActivity::class.java).setup().get()
        settle()
        snapshot(activity.window.decorView, "opened")
        // A news item marked important opens over the app at start, as it does for a user: read it.
        runCatching { compose.onAllNodesWithText("Понятно").onFirst().performClick() }
        settle()
        // A new device of the stand-in has no active subscription: the trial-over offer opens; close it.
        snapshot(activity.window.decorView, "offer")
        runCatching { compose.onAllNodesWithContentDescription("Close").onFirst().performClick() }
        settle()
        for ((tab, name) in listOf("VPN" to "vpn", "Профиль" to "profile", "Новости" to "news", "Настройки" to "settings")) {
            runCatching { compose.onAllNodesWithText(tab, useUnmergedTree = true).onFirst().performClick() }
                .onFailure { Log.w("StartApp", "tab $tab not reached", it) }
            settle()
            snapshot(activity.window.decorView, name)
        }
        backend.stop()
    }

    private fun settle() {
        repeat(30) {
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    private fun snapshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
