/*
 * Hilt singleton wiring for the chat feature: a disk-backed outbox that sends through the API
 * repository with a chunked uploader, and a chat kit that combines that outbox with a file-backed
 * history and the road gate. All chat files live under filesDir/chat: outbox.json, history.json
 * and a media folder. Road-dependent choices are evaluated inside lambdas, each time they are
 * needed, not when the objects are built.
 */
package ru.valvotra.vpn.di

import android.content.Context
import android.util.Log

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.io.File

import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

import ru.valvotra.vpn.chat.ChatFeatures
import ru.valvotra.vpn.chat.ChatHistoryStore
import ru.valvotra.vpn.chat.ChatKit
import ru.valvotra.vpn.chat.ChatOutbox
import ru.valvotra.vpn.chat.ChunkedUploader
import ru.valvotra.vpn.chat.FileSlot
import ru.valvotra.vpn.chat.GateChatRoads
import ru.valvotra.vpn.chat.RepoChatSender
import ru.valvotra.vpn.chat.WorkOutboxScheduler
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.net.road.RoadKind
import ru.valvotra.vpn.net.road.RoadSwitch

@Module
@InstallIn(SingletonComponent::class)
object ChatModule {
    private const val TAG = "ChatModule"
    /** Дисковый корень чата, каталог внутри filesDir. */
    const val CHAT_DIR = "chat"

    @Provides
    @Singleton
    fun provideChatOutbox(
        @ApplicationContext context: Context,
        api: ApiRepository,
        okHttpClient: OkHttpClient,
        @Named("chatChunks") chunkClient: OkHttpClient,
        resolver: DrEndpointResolver,
        drMode: DrModeHeaderState,
    ): ChatOutbox {
        // The gate is read once here and may be null; each lambda below uses safe calls, so with
        // no gate chunking stays allowed, no switch counts as off and the feature set is empty.
        val gate = resolver.roadGate
        // The last argument yields true unless the current road's kind is T, including when no
        // road is known.
        val uploader =
            ChunkedUploader(
                okHttpClient,
                chunkClient,
                resolver::apiUrl,
                { gate?.currentRoad()?.kind != RoadKind.T },
            )
        val features =
            ChatFeatures(
                okHttpClient,
                resolver::apiUrl,
                { gate?.isSwitchedOff(RoadSwitch.CHUNK_UPLOAD) == true },
                { gate?.let { g -> g.currentRoad()?.let { g.serverFeatures(it) } } ?: emptySet() },
            )
        // followLiveAgain is attached before the outbox is returned, so every injected instance is
        // already following. onError logs only the exception class name, not its message.
        return ChatOutbox(
            slot = FileSlot(File(chatDir(context), "outbox.json")),
            sender = RepoChatSender(api, uploader, features::chunksOffered),
            scheduler = WorkOutboxScheduler(context),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            mediaDir = File(chatDir(context), "media"),
            onError = { what, e -> Log.w(TAG, "$what (${e.javaClass.simpleName})") },
        ).also { it.followLiveAgain(drMode.liveAgain) }
    }

    /**
     * History uses its own file slot in the same chat folder; roads gets a lambda, so the gate is
     * re-read from the resolver on each use rather than captured once.
     */
    @Provides
    @Singleton
    fun provideChatKit(
        @ApplicationContext context: Context,
        outbox: ChatOutbox,
        resolver: DrEndpointResolver,
    ): ChatKit =
        ChatKit(
            outbox = outbox,
            history = ChatHistoryStore(FileSlot(File(chatDir(context), "history.json"))),
            roads = GateChatRoads { resolver.roadGate },
        )

    /**
     * Builds the path only; nothing here creates the directory.
     */
    private fun chatDir(context: Context): File = File(context.filesDir, CHAT_DIR)
}
