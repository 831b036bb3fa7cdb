/*
 * Shows the support chat as a sliding full-screen panel, plus a full-screen viewer for its media.
 * Visibility drives SupportViewModel: opening loads messages, marks them read and starts polling,
 * and hiding stops polling. Everything else reads viewModel.state and sends user actions back
 * through the view model's methods. The feed is drawn bottom-up, with pending messages below
 * confirmed ones, and reaching its top asks for older history. selectedMedia holds the message
 * being viewed and is shared by feed items, the back handler and the overlay. Images zoom and pan
 * through animated scale and offset values, and videos play in an ExoPlayer that uses the app's
 * OkHttpClient.
 */
package ru.valvotra.vpn.ui.compose.components.support

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.ImageLoader
import coil.compose.AsyncImage
import dagger.hilt.EntryPoints
import ru.valvotra.vpn.data.model.SupportMessage
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.errorRed
import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Animates the vertical offset back to 0 with a default spring, suspending until the animation
 * ends or is interrupted.
 */
private suspend fun resetOffsetY(offsetY: Animatable<Float, AnimationVector1D>) {
  offsetY.animateTo(0f, animationSpec = spring())
}

// Once every pointer is released at a near-1 scale, snap the image back to rest.
private suspend fun AwaitPointerEventScope.watchZoomReset(
  scale: Animatable<Float, AnimationVector1D>,
  coroutineScope: CoroutineScope,
  offsetX: Animatable<Float, AnimationVector1D>,
  offsetY: Animatable<Float, AnimationVector1D>
) {
  // Loops until the pointerInput coroutine is cancelled when the modifier leaves composition,
  // checking every event, moves included.
  while (true) {
    val event = awaitPointerEvent()
    if (event.changes.all { !it.pressed }) {
      // Since zoom is clamped to at least 1, this covers scales from 1 up to 1.1: a release at
      // 1.05 snaps back to 1 with zero offsets, while a release at 1.5 keeps the zoom and
      // position.
      if (scale.value < 1.1f) {
        // Each reset runs in its own coroutine on the composable's scope, so the three animations
        // play together and the loop goes on reading events without waiting for them.
        coroutineScope.launch { ScaleResetTask(scale)(this) }
        coroutineScope.launch { OffsetXResetTask(offsetX)(this) }
        coroutineScope.launch { resetOffsetY(offsetY) }
      }
    }
  }
}

/**
 * Окно чата поддержки: лента сообщений (новые внизу), быстрые ответы, ввод текста и вложения,
 * полноэкранный просмотр медиа. Пока окно открыто, идёт опрос новых сообщений.
 */
@Composable
fun SupportChatModal(
  visible: Boolean,
  onClose: () -> Unit,
  imageLoader: ImageLoader,
  viewModel: SupportViewModel = hiltViewModel(),
) {
  // Keyed on visible, so it reruns on every change; it also runs on the first composition, so a
  // modal that starts hidden calls stopPolling once.
  LaunchedEffect(visible) {
    if (visible) {
      viewModel.loadMessages()
      viewModel.markRead()
      viewModel.startPolling()
    } else {
      viewModel.stopPolling()
    }
  }
  AnimatedVisibility(
    visible = visible,
    enter = slideInVertically { it } + fadeIn(),
    exit = slideOutVertically { it } + fadeOut(),
  ) {
    // Collected inside AnimatedVisibility, so the state is only observed while the panel is
    // composed, including during its exit animation.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Kept as a MutableState holder rather than a delegated var, so the same object can be passed
    // to feed items and the overlay.
    val selectedMedia = remember { mutableStateOf<SupportMessage?>(null) }
    // Remembered inside the animated content, so the draft and the viewed media are lost once the
    // exit animation finishes.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // GetContent yields null when the user cancels, and that case is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
      uri?.let { viewModel.selectMedia(it) }
    }
    // Back closes the media viewer first; only with no media open does it close the chat.
    BackHandler { if (selectedMedia.value != null) selectedMedia.value = null else onClose() }
    // Новое сообщение внизу ленты: прокрутка к нему, если пользователь рядом.
    LaunchedEffect(state.messages.size, state.pending.size) { SupportChatScrollToTop(listState)(this) }
    // Долистали до самого старого — подгружаем историю.
    LaunchedEffect(listState) {
      // With reverseLayout the highest index sits at the top and is the oldest item. For example,
      // with 20 items, seeing index 19 calls loadHistory. snapshotFlow emits only when this index
      // changes, so a grown item count alone does not trigger another load, and an empty list
      // gives null and loads nothing.
      snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
        if (last != null && last >= listState.layoutInfo.totalItemsCount - 1) viewModel.loadHistory()
      }
    }
    // A Box, so that the media overlay declared after the column draws on top of the whole chat.
    Box(Modifier.fillMaxSize().background(appBackground)) {
      // imePadding lifts the input row above the on-screen keyboard.
      Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          Text("Поддержка", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
          IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White) }
        }
        state.error?.let { Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        // reverseLayout: индекс 0 — самое новое, внизу; ожидающие отправки новее всех.
        val pending = state.pending.asReversed()
        val feed = state.messages.asReversed()
        // Pending items take indices 0 to pending.size - 1 and feed items follow. LazyColumn
        // rejects duplicate keys, so a clientMsgUuid must never equal a message id.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
          items(
            pending.size,
            key = ItemKeyLookup({ it.clientMsgUuid }, pending),
            contentType = ItemContentTypeLookup({ "pending" }, pending),
          ) { PendingMessageItem(pending)(this, it) }
          items(feed.size, key = { feed[it].id }) { SupportChatItemContent(feed, imageLoader, selectedMedia)(this, it) }
        }
        // Remembered per view model, so the chip items get the same lambda instance across
        // recompositions.
        val quickReply = remember(viewModel) { { o: QuickReplyOption -> viewModel.sendQuickReply(o.id, o.label) } }
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Chips are rebuilt with enabled set to false while an upload is in progress.
          items(QUICK_REPLY_OPTIONS.size) { QuickReplyChipItem(!state.isUploading, quickReply)(this, it) }
        }
        // The attachment row appears only while a URI is selected; cancelMedia clears it.
        if (state.selectedMediaUri != null) {
          Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Вложение выбрано", color = brand, fontSize = 13.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = { viewModel.cancelMedia() }) { Icon(Icons.Default.Close, contentDescription = "Убрать вложение", tint = brand) }
          }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
          IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Default.AttachFile, contentDescription = "Вложение", tint = brand) }
          TextField(
            value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
            placeholder = { Text("Сообщение") },
          )
          // With an attachment selected, the draft goes along with sendMedia; otherwise it is sent
          // as text. The draft is cleared straight after either call, whatever the outcome, and
          // empty text is not checked here.
          IconButton(
            enabled = !state.isUploading,
            onClick = {
              if (state.selectedMediaUri != null) viewModel.sendMedia(context, draft) else viewModel.sendMessage(draft)
              draft = ""
            },
          ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = brand) }
        }
      }
      // Shown whenever selectedMedia is non-null, fading over the chat content.
      AnimatedVisibility(selectedMedia.value != null, enter = fadeIn(), exit = fadeOut()) {
        SelectedMediaOverlay(selectedMedia, imageLoader)(this)
      }
    }
  }
}

/**
 * Полноэкранный просмотр: картинка с масштабом и сдвигом пальцами или видео через ExoPlayer.
 */
@Composable
fun FullScreenMediaViewer(media: SupportMessage, onClose: () -> Unit, imageLoader: ImageLoader) {
  // Falls back to the thumbnail URL. With neither URL present, nothing is drawn, not even the
  // close button.
  val url = media.mediaUrl ?: media.mediaThumbUrl ?: return
  Box(Modifier.fillMaxSize().background(Color.Black).testTag("support_media_viewer")) {
    // Only the exact string "video" selects the player; any other type, null included, is shown as
    // an image.
    if (media.mediaType == "video") {
      SupportVideo(url)
    } else {
      val scope = rememberCoroutineScope()
      val scale = remember { Animatable(1f) }
      val offsetX = remember { Animatable(0f) }
      val offsetY = remember { Animatable(0f) }
      AsyncImage(
        model = url, imageLoader = imageLoader, contentDescription = "Медиа", contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxSize()
          .pointerInput(Unit) {
            // Each gesture multiplies the current scale and clamps it to 1..5. For example, scale
            // 4 with zoom 1.5 gives 6, which becomes 5.
            detectTransformGestures { _, pan, zoom, _ ->
              scope.launch { ZoomSnapTask(scale, (scale.value * zoom).coerceIn(1f, 5f))(this) }
              // Сдвиг только при увеличении.
              if (scale.value > 1f) {
                // Panning works only once zoomed in, so an image at scale 1 cannot be dragged out
                // of place.
                scope.launch { PanXSnapTask(offsetX, pan)(this) }
                scope.launch { PanYSnapTask(offsetY, pan)(this) }
              }
            }
          }
          .pointerInput(Unit) { awaitPointerEventScope { watchZoomReset(scale, scope, offsetX, offsetY) } }
          .graphicsLayer {
            // Animatable values are read inside the graphicsLayer block, so animation frames
            // update the layer without recomposing the image.
            scaleX = scale.value
            scaleY = scale.value
            translationX = offsetX.value
            translationY = offsetY.value
          },
      )
    }
    // Declared after the media, so it draws on top; systemBarsPadding keeps it clear of the status
    // bar.
    IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).systemBarsPadding()) {
      Icon(Icons.Default.Close, contentDescription = "Закрыть просмотр", tint = Color.White)
    }
  }
}

/**
 * Plays one URL in an ExoPlayer that fetches through OkHttp, with a spinner while buffering.
 */
@Composable
private fun SupportVideo(url: String) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val isBuffering = remember { mutableStateOf(true) }
  // Keyed on url: a new URL builds a new player.
  val exoPlayer = remember(url) {
    // Composables cannot take constructor injection, so the singleton OkHttpClient is pulled from
    // the application's Hilt component.
    val client = EntryPoints.get(context.applicationContext, VideoPlayerEntryPoint::class.java).okHttpClient()
    ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)))
      .build()
      .apply {
        setMediaItem(MediaItem.fromUri(url))
        prepare()
        // Set after prepare so playback starts by itself once enough data is loaded.
        playWhenReady = true
      }
  }
  // Keyed on the player and lifecycle owner: a change of either unregisters the old listener and
  // observer and registers new ones.
  DisposableEffect(exoPlayer, lifecycleOwner) {
    val listener = VideoPlayerListener(isBuffering)
    // В фоне видео на паузе.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause() }
    exoPlayer.addListener(listener)
    // Only ON_PAUSE is handled, so coming back to the foreground does not resume playback here.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Returned as this effect's dispose result and built from the same owner, observer, player and
    // listener registered above.
    PlayerDisposable(lifecycleOwner, observer, exoPlayer, listener)
  }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // The factory creates the SurfaceView and binds it to the player as the view is created.
    AndroidView(factory = { SurfaceView(it).also { view -> exoPlayer.setVideoSurfaceView(view) } }, modifier = Modifier.fillMaxSize())
    // isBuffering starts true, so the spinner shows until VideoPlayerListener changes it.
    if (isBuffering.value) CircularProgressIndicator(color = brand)
  }
}
