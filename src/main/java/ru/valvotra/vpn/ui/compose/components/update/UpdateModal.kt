/*
 * Draws the update dialog card from caller-supplied data: version, release notes, download URL,
 * the current DownloadState with its progress, and callbacks. It never changes that state itself,
 * so the caller must advance it after each callback for the card to change. The state is reduced
 * to two flags, a label and a spinner choice. These decide whether the dismiss button exists,
 * whether the main button takes clicks, and what it shows. Once the file is DOWNLOADED the main
 * button calls onInstall; in every other clickable state it calls onDownload with apkUrl. An error
 * line under the buttons appears only in ERROR or DOWNLOADED.
 */
package ru.valvotra.vpn.ui.compose.components.update

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.errorRed
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.theme.zinc400
import ru.valvotra.vpn.ui.compose.util.bounceClick
import ru.valvotra.vpn.ui.compose.util.coloredShadow

/**
 * Контент модального окна обновления: шапка с версией, заметки о релизе,
 * кнопки действий и плашка ошибки.
 */
@Composable
fun UpdateModalContent(
    version: String,
    releaseNotes: String,
    apkUrl: String,
    downloadState: DownloadState,
    progress: Int,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit,
    onInstall: () -> Unit,
    /** Текст ошибки, показываемый под кнопками. */
    errorMessage: String? = null,
) {
    // Exactly one of canAct and isBusy holds for each of the seven states. The main button takes
    // clicks only in IDLE, AVAILABLE, DOWNLOADED and ERROR.
    val canAct = downloadState == DownloadState.IDLE ||
        downloadState == DownloadState.AVAILABLE ||
        downloadState == DownloadState.DOWNLOADED ||
        downloadState == DownloadState.ERROR
    // When isBusy is true, the dismiss button is removed and the main button widens to fill the
    // row.
    val isBusy = downloadState == DownloadState.DOWNLOADING ||
        downloadState == DownloadState.VERIFYING ||
        downloadState == DownloadState.INSTALLING
    // Only DOWNLOADING can produce the spinner-plus-label layout. For example, progress = -1 while
    // DOWNLOADING gives true, and progress = 42 gives false with the label "Загрузка: 42%". A
    // negative progress in any other state is ignored.
    val indeterminate = downloadState == DownloadState.DOWNLOADING && progress < 0

    // The when has no else branch, so a new DownloadState value will not compile until it gets a
    // label here. ERROR gets a retry label, but clicking it takes the same download path as IDLE
    // and AVAILABLE.
    val statusText = when (downloadState) {
        DownloadState.IDLE, DownloadState.AVAILABLE -> "ОБНОВИТЬ"
        DownloadState.DOWNLOADING ->
            if (progress < 0) "Загрузка…" else "Загрузка: $progress%"
        DownloadState.VERIFYING -> "ПРОВЕРКА..."
        DownloadState.DOWNLOADED -> "УСТАНОВИТЬ"
        DownloadState.INSTALLING -> "ЗАПУСК..."
        DownloadState.ERROR -> "ПОВТОРИТЬ"
    }

    // The width is capped at 320dp before fillMaxWidth, so the card stretches only up to that cap.
    // The 24dp side padding is taken inside it. The shadow comes before clip, so it is drawn
    // outside the rounded shape instead of being cut off.
    Box(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .coloredShadow(Color.Black, 0.9f, 20.dp, 60.dp, 30.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(
                1.dp,
                Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(20.dp),
            ),
    ) {
        // Тонкая градиентная линия сверху округлой карточки
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .alpha(0.5f)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, brand, Color.Transparent),
                    ),
                ),
        )

        // The content column is stacked in the same Box as the 2dp gradient line. The line
        // therefore sits over the top of this column's padding and takes no layout space of its
        // own.
        Column(modifier = Modifier.padding(24.dp)) {
            // Шапка: иконка + заголовок + версия
            Row(
                modifier = Modifier.padding(bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon tile is 48dp: a brand-to-transparent gradient inside a 14dp rounded
                // border, with an inner brand glow on top.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    brand.copy(alpha = 0.2f),
                                    Color.Transparent,
                                ),
                            ),
                        )
                        .border(
                            1.dp,
                            brand.copy(alpha = 0.3f),
                            RoundedCornerShape(14.dp),
                        )
                        .coloredShadow(
                            color = brand,
                            alpha = 0.1f,
                            shadowRadius = 12.dp,
                            inner = true,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // With a null contentDescription, accessibility services do not announce the
                    // icon; the title text next to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Bolt,
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .coloredShadow(brand, 0.5f, shadowRadius = 8.dp),
                        tint = brand,
                    )
                }

                Spacer(modifier = Modifier.width(16.dp))

                Column {
                    Text(
                        text = "Обновление Valvotra",
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp,
                    )

                    // The remembered transition persists across recompositions and keeps running
                    // for as long as this header stays in composition.
                    val infiniteTransition = rememberInfiniteTransition()
                    // The alpha goes from 0.3 to 1.0 over 800ms and then reverses, so one full
                    // pulse takes 1600ms. It is read through a delegate inside the composable
                    // body, so this scope recomposes on every animation frame.
                    val dotAlpha by infiniteTransition.animateFloat(
                        initialValue = 0.3f,
                        targetValue = 1.0f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(800),
                            repeatMode = RepeatMode.Reverse,
                        ),
                    )

                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 6dp round dot is the only element driven by dotAlpha.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(brand.copy(alpha = dotAlpha)),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The version string is shown as passed, prefixed with the word for
                        // version, in a monospace font.
                        Text(
                            text = "Версия $version",
                            color = zinc400,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // Заметки о релизе
            Text(
                text = releaseNotes,
                modifier = Modifier
                    .padding(bottom = 16.dp),
                color = zinc400,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )

            // Кнопки
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The dismiss button exists only when no work is running. During DOWNLOADING,
                // VERIFYING and INSTALLING the card offers no onDismiss path of its own.
                if (!isBusy) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.04f))
                            .border(
                                1.dp,
                                Color.White.copy(alpha = 0.06f),
                                RoundedCornerShape(14.dp),
                            )
                            .bounceClick { onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is textPrimary at 80% alpha, which keeps it visually below the
                        // main action.
                        Text(
                            text = "Позже",
                            color = textPrimary.copy(alpha = 0.8f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // The action is chosen again on every recomposition. In the lambda branch, apkUrl
                // is captured, so each retry from ERROR calls onDownload with the same URL again.
                val action = if (downloadState == DownloadState.DOWNLOADED) {
                    onInstall
                } else {
                    { onDownload(apkUrl) }
                }

                // With both buttons present, the weights are 1 : 1.5, so the main button gets 60%
                // of the row width left after the 12dp gap. When busy, it is the only weighted
                // child and fills the row. When canAct is false, the background drops to 60% alpha
                // and bounceClick is not attached, so the button is dimmed and ignores taps.
                Box(
                    modifier = Modifier
                        .weight(if (isBusy) 1f else 1.5f)
                        .height(46.dp)
                        .coloredShadow(brand, 0.15f, 14.dp, 20.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (canAct) brand else brand.copy(alpha = 0.6f))
                        .then(
                            if (canAct) Modifier.bounceClick { action() }
                            else Modifier,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Branch order matters only for INSTALLING, which is checked first. Because
                    // indeterminate is true only in DOWNLOADING, the later branches cannot overlap
                    // it. VERIFYING and a DOWNLOADING state with a known percentage fall through
                    // to the plain text branch.
                    when {
                        downloadState == DownloadState.INSTALLING -> {
                            // In this state a 20dp spinner takes the place of any text inside the
                            // button.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color(0xFF050706),
                                strokeWidth = 2.dp,
                                strokeCap = StrokeCap.Round,
                            )
                        }
                        indeterminate -> {
                            // Horizontal centering here only arranges the spinner and label
                            // relative to each other; the parent Box centers the whole row.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                // This spinner is smaller than the 20dp one used for INSTALLING,
                                // so it fits beside the label within the 46dp button height.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Color(0xFF050706),
                                    strokeWidth = 2.dp,
                                    strokeCap = StrokeCap.Round,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = statusText,
                                    color = Color(0xFF050706),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.sp,
                                )
                            }
                        }
                        else -> {
                            // Letter spacing is 0sp for the download labels and 1sp for the
                            // uppercase labels of the other states.
                            Text(
                                text = statusText,
                                color = Color(0xFF050706),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = if (downloadState == DownloadState.DOWNLOADING)
                                    0.sp else 1.sp,
                            )
                        }
                    }
                }
            }

            // Плашка ошибки под кнопками
            if (!errorMessage.isNullOrBlank() &&
                (downloadState == DownloadState.ERROR ||
                    downloadState == DownloadState.DOWNLOADED)
            ) {
                // After the isNullOrBlank check, errorMessage is smart-cast to a non-null String.
                // The text is capped at two lines in DOWNLOADED and one line in ERROR, with the
                // overflow ellipsized. A message passed in any other state, or one made only of
                // whitespace, is not shown.
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    color = errorRed.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (downloadState == DownloadState.DOWNLOADED) 2 else 1,
                )
            }
        }
    }
}
