/*
 * Shows a bottom sheet where the user picks which apps go through the VPN. A
 * `MutableTransitionState` drives the sheet's visibility. The search text is pushed into a
 * `StateFlow`, debounced, and the settled text is run through `PerAppRoutingPolicy.filter`. The
 * body then shows a loading placeholder, an empty-search placeholder, or a lazy list of rows that
 * pass toggles out through `onToggle`. Tapping the scrim or pressing back only calls `onDismiss`,
 * so the caller has to set `visible` to false to actually close the sheet.
 */
package ru.valvotra.vpn.ui.compose.sheets

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.ui.compose.components.GlassSurface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce

/**
 * The filter runs only after typing has paused this long. Typing "chr" quickly filters once, 250
 * ms after the "r", not three times.
 */
private const val SEARCH_DEBOUNCE_MS = 250L
/**
 * The curve reaches its end value early and then settles slowly, so the slide-in starts fast and
 * eases out. Only the enter slide uses it; the exit slide uses the default easing.
 */
private val EaseOutExpo = CubicBezierEasing(0.16f, 1.00f, 0.30f, 1.00f)

/** Размытие фона во весь экран под панелью. */
private val SCRIM_BLUR_RADIUS = 8.dp

/**
 * Выдвижная панель настройки раздельного режима:
 *  - фон под панелью размыт и затемнён, тап по нему закрывает панель;
 *  - сама панель — [GlassSurface] высотой 88% экрана (не меньше 420dp);
 *  - поиск применяется с задержкой [SEARCH_DEBOUNCE_MS].
 */
@Composable
fun PerAppRoutingSheet(
    visible: Boolean,
    apps: List<AppInfo>,
    loading: Boolean,
    isGlobal: Boolean,
    onToggle: (pkg: String, vpn: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // The transition starts hidden, so opening plays the enter animation. When hidden, the scrim
    // is removed at once; the rest, with the remembered search state, is dropped once the exit
    // animation has finished.
    val panelState = remember { MutableTransitionState(false) }.apply { targetState = visible }
    // All three checks must hold before composition stops. During the exit animation `isIdle` is
    // false, and on the first frame of opening `visible` is true, so neither case returns early.
    if (!visible && panelState.isIdle && !panelState.currentState) return
    // Registered when the sheet is shown, after the navigation host's own, so back closes the sheet.
    if (visible) BackHandler { onDismiss() }
    // The bottom navigation-bar inset is added as outer padding below, so the panel sits above the
    // system bar.
    val navBarInsets = WindowInsets.navigationBars.asPaddingValues()
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // This is read once per lifetime of the remembered value, so changing the system animator
    // scale while the sheet stays composed is not picked up. If the setting is absent, the default
    // 1f means animations stay on.
    val noAnimations = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
    }
    // A screen 800dp tall gives 704dp. A screen 400dp tall gives 352dp, which is raised to 420dp.
    val sheetHeight = (configuration.screenHeightDp * 0.88f).dp
        .coerceAtLeast(420.dp)

    // `rawQuery` survives configuration changes, but `debouncedQuery` restarts at "". After
    // recreation, the list stays unfiltered until the debounce below re-emits the saved text.
    var rawQuery by rememberSaveable { mutableStateOf("") }
    var debouncedQuery by remember { mutableStateOf("") }

    // Запрос попадает в поток и применяется с задержкой, чтобы не пересчитывать фильтр
    // на каждый введённый символ.
    val queryFlow = remember { MutableStateFlow("") }
    // Each edit sets the flow's value. Because `StateFlow` ignores equal values, re-setting the
    // same text does not restart the debounce.
    LaunchedEffect(rawQuery) { queryFlow.value = rawQuery }
    // The collector lives as long as this composition. A value reaches `debouncedQuery` only after
    // 250 ms pass with no newer value, and that includes the initial "".
    LaunchedEffect(Unit) {
        queryFlow.debounce(SEARCH_DEBOUNCE_MS).collect { debouncedQuery = it }
    }

    // This list is rebuilt on every recomposition, but it is only read inside the `remember` block
    // below. That block runs again only when `apps` or `debouncedQuery` change.
    val entries = apps.map { PerAppRoutingPolicy.Entry(it.packageName, it.label, it.throughVpn, it.vpnRequired) }
    // Only package names are kept from the policy's result. This lets the list show the original
    // `AppInfo` objects, and the set makes each lookup in the filter below constant-time.
    val filteredSet = remember(apps, debouncedQuery) {
        PerAppRoutingPolicy.filter(
            entries,
            debouncedQuery
        ).map { it.packageName }.toSet()
    }
    // The list keeps the order of `apps`, whatever order the policy returns.
    val filteredApps = apps.filter { it.packageName in filteredSet }
    // The placeholder appears only for a non-blank query. A query of spaces, or an empty app list
    // with no query, shows an empty list instead.
    val showEmptyState = !loading && filteredApps.isEmpty() && debouncedQuery.trim().isNotEmpty()

    // imePadding поднимает панель над клавиатурой.
    Box(
        Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // 1) Размытый затемнённый фон; тап по нему закрывает панель.
        if (visible) Box(
            Modifier
                .fillMaxSize()
                .blur(SCRIM_BLUR_RADIUS)
                .background(Color.Black.copy(alpha = 0.62f))
                .clickable(
                    interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                    indication = null,
                    onClick = { onDismiss() }
                )
        )

        // 2) Сама панель; выезжает снизу, при отключённых анимациях только проявляется.
        AnimatedVisibility(
            visibleState = panelState,
            enter = if (noAnimations) fadeIn(tween(0))
            else slideInVertically(tween((380), easing = EaseOutExpo)) { it } +
                fadeIn(tween((300))),
            exit = if (noAnimations) fadeOut(tween(0))
            else slideOutVertically(tween((250))) { it } +
                fadeOut(tween((200)))
        ) {
            // The height applies inside both paddings, so the space taken is `sheetHeight` plus
            // 16dp of vertical padding plus the navigation-bar inset.
            GlassSurface(
                modifier = Modifier
                    .padding(bottom = navBarInsets.calculateBottomPadding())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(sheetHeight)
                    // Пустой клик не даёт тапам по панели дойти до фона.
                    .clickable(
                        interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
            ) {
                // Колонка: ручка → поиск → контент; контент занимает всё оставшееся место.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(top = 10.dp, start = 16.dp, end = 16.dp, bottom = 16.dp)
                ) {
                    // Ручка — только декор.
                    Box(
                        Modifier
                            .fillMaxWidth()
                        , contentAlignment = Alignment.Center
                    ) {
                        // This pill is 36×4dp, drawn with a circle shape so its ends are rounded.
                        Spacer(
                            Modifier
                                .width(36.dp)
                                .height(4.dp)
                                .background(
                                    ProtocolColors.ColorOnSurfaceMute.copy(alpha = 0.26f),
                                    CircleShape
                                )
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // The field shows `rawQuery`, so each keystroke appears at once while the list
                    // waits for the debounce.
                    RoutingSearchField(
                        query = rawQuery,
                        onQueryChange = { rawQuery = it },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))

                    // Loading takes priority over the empty-search state. Each branch gets
                    // `weight(1f)`, so it fills whatever height is left below the search field.
                    when {
                        loading -> PerAppLoadingPlaceholder(Modifier.fillMaxWidth().weight(1f))
                        showEmptyState -> EmptySearchPlaceholder(Modifier.fillMaxWidth().weight(1f))
                        else -> {
                            androidx.compose.foundation.lazy.LazyColumn(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Rows are keyed by package name, so a row's state follows its app
                                // as filtering adds or removes others. Keys must be unique, and a
                                // duplicate package name in `apps` makes the lazy list throw.
                                items(
                                    items = filteredApps,
                                    key = { it.packageName }
                                ) { app ->
                                    PerAppToneRow(
                                        app = app,
                                        isGlobal = isGlobal,
                                        onToggle = onToggle,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
