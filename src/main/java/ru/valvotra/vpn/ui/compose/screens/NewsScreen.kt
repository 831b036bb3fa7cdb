package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.components.NewsLinkText
import ru.valvotra.vpn.ui.compose.formatIsoDate
import ru.valvotra.vpn.ui.compose.theme.LocalNavBarHeight
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.borderAccent
import ru.valvotra.vpn.ui.compose.theme.borderSubtle
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.surfaceDark
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.theme.textTertiary
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel

/**
 * News tab: the news list from [NewsViewModel], newest as the server orders them. Opening the tab
 * marks what it shows as read.
 */
@Composable
fun NewsScreen(viewModel: NewsViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Each new list seen on screen counts as read.
    LaunchedEffect(state.news) {
        if (state.news.isNotEmpty()) viewModel.markAllRead()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp),
    ) {
        Text(
            "Новости", modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.9f),
        )
        when {
            state.news.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brand)
            }
            state.news.isEmpty() -> Text(
                state.error ?: "Новостей пока нет",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 14.sp, color = textSecondary,
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(state.news, key = { it.id }) { item -> NewsCard(item) }
                item { Spacer(Modifier.height(LocalNavBarHeight.current)) }
            }
        }
    }
}

@Composable
private fun NewsCard(item: NewsItem) {
    val shape = RoundedCornerShape(20.dp)
    // Important news get the accent border.
    val border = if (item.priority == "important") borderAccent else borderSubtle
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, border, shape),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = surfaceDark),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            NewsLinkText(item.content, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            formatIsoDate(item.createdAt)?.let { Text(it, fontSize = 12.sp, color = textTertiary) }
        }
    }
}
