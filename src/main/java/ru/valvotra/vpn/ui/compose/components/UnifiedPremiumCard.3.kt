package ru.valvotra.vpn.ui.compose.components

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.valvotra.vpn.ui.compose.theme.AppBackground
import ru.valvotra.vpn.ui.compose.theme.Brand
import ru.valvotra.vpn.ui.compose.theme.JetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.TextSecondary
import ru.valvotra.vpn.ui.compose.utils.LucideIcons
import ru.valvotra.vpn.ui.compose.utils.coloredShadow

// The inactive subscription card: the avatar or its placeholder, the seat count,
// the subscribe button with its pressed-state scale, and the share code block
// with the clipboard copy action.
private val AppBlack = AppBackground
private val NeonEmerald = Brand
private val Zinc200 = Color(0xFFE4E4E7)
private val Zinc300 = Color(0xFFD4D4D8)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = TextSecondary
private val Zinc600 = Color(0xFF52525B)

@Composable
private fun InactiveCardContent(
    avatarUrl: String?,
    seatsUsed: Int,
    seatsTotal: Int,
    onSubscribe: () -> Unit,
    compact: Boolean = false,
    onCardClick: () -> Unit = {},
    shareCode: String? = null
) {
    // Each size has a compact and a regular variant. Some are reused by the status dot and the
    // spacer: badgeOuterPadding is the dot's outer size, cornerRadius its inner size,
    // protocolTitleOffset its offset and badgeSize the gap after the avatar. Changing one moves
    // those too.
    val smSize = if (compact) 44.dp else 58.dp
    val badgeSize = if (compact) 8.dp else 12.dp
    val paddingSize = if (compact) 10.dp else 16.dp
    val bannerPadding = if (compact) 6.dp else 10.dp
    val badgeOuterPadding = if (compact) 12.dp else 16.dp
    val cornerRadius = if (compact) 7.dp else 8.dp
    val protocolTitleOffset = if (compact) (-3).dp else (-4).dp
    val protocolNameSize = if (compact) 14.sp else 16.sp
    val expiryTextSize = if (compact) 9.sp else 10.sp
    val menuButtonSize = if (compact) 9.sp else 10.sp
    val descriptionTopPadding = if (compact) 6.dp else 10.dp

    // Saturation 0 turns the avatar grayscale for the inactive state. It is remembered so the
    // matrix is not rebuilt on every recomposition.
    val grayscaleMatrix = remember {
        ColorMatrix().apply {
            setToSaturation(0f)
        }
    }
    // Pressing the subscribe button animates its scale between 1 and 0.95. The button's indication
    // is null, so this scale is its only press feedback.
    val interactionSourceBtn = remember { MutableInteractionSource() }
    val isPressedBtn by interactionSourceBtn.collectIsPressedAsState()
    val scaleBtn by animateFloatAsState(
        targetValue = if (isPressedBtn) 0.95f else 1f,
        label = "BtnScale"
    )
    // When this is false the button keeps its clip and fill but has no colored shadow.
    val effectsOn = startEffectsOn(2)

    // The whole card takes onCardClick with no ripple. The subscribe button has its own
    // interaction source, so pressing the card does not scale the button.
    val interactionSource2 = remember { MutableInteractionSource() }
    val cardModifier = Modifier
        .fillMaxWidth()
        .clickable(
            interactionSource = interactionSource2,
            indication = null,
            onClick = onCardClick
        )

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = cardModifier
    ) {
        // Header Section
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = paddingSize)
        ) {
            // Avatar
            Box(modifier = Modifier.requiredSize(smSize), contentAlignment = Alignment.Center) {
                // The outer requiredSize box fixes the avatar slot, so the status dot, aligned
                // BottomEnd there, sits on the avatar's corner.
                Box(
                    modifier = Modifier
                        .size(smSize)
                        .clip(CircleShape)
                        .background(Color(0xFF030805))
                        .border(1.dp, Color(0x1AFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Both a null URL and a failed load end in the same Person placeholder.
                    if (avatarUrl != null) {
                        // onError sets this flag, which switches the branch to the placeholder.
                        // The flag is remembered, so a failed load is not retried on every
                        // recomposition.
                        var imageLoadFailed by remember { mutableStateOf(false) }
                        if (!imageLoadFailed) {
                            val context = LocalContext.current
                            val imageRequest = ImageRequest.Builder(context)
                                .data(avatarUrl)
                                .transitionFactory(AvatarTransition)
                                .build()
                            // Scale 1.15 and a 4dp downward offset push the image past the circle.
                            // The parent's CircleShape clip trims the overflow.
                            AsyncImage(
                                model = imageRequest,
                                contentDescription = "Avatar",
                                contentScale = ContentScale.Crop,
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .scale(1.15f)
                                    .offset(y = 4.dp)
                                    .alpha(0.80f),
                                onError = { imageLoadFailed = true }
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                tint = Color.White.copy(alpha = 0.3f),
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.3f),
                            modifier = Modifier.size(32.dp)
                        )
                    }
                }

                // Zinc Status Dot
                Box(
                    modifier = Modifier
                        .size(badgeOuterPadding)
                        .align(Alignment.BottomEnd)
                        .offset(protocolTitleOffset, protocolTitleOffset)
                        .clip(CircleShape)
                        .background(AppBlack)
                        .border(1.dp, Color(0x1AFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The inner dot is drawn inside the darker ring, which sets it off from the
                    // avatar behind it.
                    Box(
                        modifier = Modifier
                            .size(cornerRadius)
                            .clip(CircleShape)
                            .background(Zinc600)
                    )
                }
            }

            // The gap after the avatar depends on compact mode, 8dp or 12dp.
            Spacer(modifier = Modifier.width(badgeSize))

            // Info Text
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 6.dp)) {
                    Text(
                        text = "PRO",
                        color = Color(0xFFD4D4D8), // Zinc-300
                        fontWeight = FontWeight.Bold,
                        fontSize = protocolNameSize,
                        letterSpacing = 0.5.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x0DFFFFFF))
                            .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // softWrap off and maxLines 1 keep the status label on one line in the
                        // narrow header row.
                        Text(
                            text = "НЕАКТИВЕН",
                            color = Zinc500,
                            fontWeight = FontWeight.Bold,
                            fontSize = 8.sp,
                            letterSpacing = 1.sp,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }

                // Seats badge
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x0DFFFFFF))
                        .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = if (seatsTotal > 0) "$seatsUsed/$seatsTotal мест" else "—",
                        color = Zinc300,
                        fontWeight = FontWeight.Bold,
                        fontSize = expiryTextSize,
                        letterSpacing = 1.sp,
                        fontFamily = JetBrainsMonoFont,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // Scale comes first so the shadow, clip and background shrink together when pressed.
            // The shadow comes before the clip so it is not clipped away. The padding comes after
            // clickable so the padded area also takes taps.
            Box(
                modifier = Modifier
                    .scale(scaleBtn)
                    .let {
                        if (effectsOn) it.coloredShadow(
                            color = NeonEmerald,
                            alpha = 0.2f,
                            shadowRadius = 15.dp
                        ) else it
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .background(NeonEmerald)
                    .clickable(
                        interactionSource = interactionSourceBtn,
                        indication = null,
                        onClick = onSubscribe
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label keeps to one line so the button's width comes from its text and
                // padding, not from the space left in the row.
                Text(
                    text = "ОФОРМИТЬ",
                    color = AppBlack,
                    fontSize = menuButtonSize,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }

        // Horizontal Separator
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0x1AFFFFFF))
                .testTag("subscription_card_head_line")
        )

        Spacer(modifier = Modifier.height(bannerPadding))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x4D000000))
                .border(1.dp, Color(0x0AFFFFFF), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The shield is declared before the row, so the description draws over it as a faint
            // watermark near the right edge.
            Icon(
                imageVector = LucideIcons.Shield,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.05f),
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.CenterEnd)
                    .offset(x = (-5).dp)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(descriptionTopPadding),
                verticalAlignment = Alignment.Top
            ) {
                // Lock Icon
                Icon(
                    imageVector = LucideIcons.LockKeyhole,
                    contentDescription = null,
                    tint = Zinc500,
                    modifier = Modifier.size(14.dp).offset(y = 2.dp)
                )

                Spacer(modifier = Modifier.width(10.dp))

                // Description Content
                androidx.compose.material3.Text(
                    text = buildAnnotatedString {
                        // The sentence is split into three appends so only the middle phrase gets
                        // the brighter Zinc200 color. The rest keeps the Zinc400 set on the Text.
                        append("Подключение недоступно. ")
                        withStyle(style = SpanStyle(color = Zinc200)) {
                            append("Оформите подписку")
                        }
                        append(", чтобы получить безопасный и безлимитный доступ к сети.")
                    },
                    color = Zinc400,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(end = 24.dp)
                )
            }
        }

        // Share Code Content / Separator
        if (shareCode != null) {
            // The same bannerPadding gap sits above and below this separator, matching the gap
            // after the head separator.
            Spacer(modifier = Modifier.height(bannerPadding))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0x1AFFFFFF))
                    .testTag("subscription_card_share_line")
            )
            Spacer(modifier = Modifier.height(bannerPadding))
            // Composition locals are read here, during composition, because the click lambda below
            // is not composable and cannot read them.
            val clipboardManager = LocalClipboardManager.current
            val context: Context = LocalContext.current
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF080D0A))
                    .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // The weight gives the code column all width left after the fixed 36dp copy button
                // and its 12dp gap.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ВАШ КОД ПОДПИСКИ ДЛЯ ДРУГА",
                        color = Color(0xFF71717A),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = shareCode,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.5.sp
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .clickable {
                            // The full share code is copied as plain text, and the toast confirms
                            // the copy.
                            clipboardManager.setText(AnnotatedString(shareCode))
                            android.widget.Toast.makeText(context, "Скопировано", android.widget.Toast.LENGTH_SHORT).show()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.ContentCopy, "Копировать", tint = NeonEmerald, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
