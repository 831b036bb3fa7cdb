/*
 * Shows one important news item after news loads. Each time the news list changes, the effect asks
 * NewsViewModel for unshown important items and puts the first one into showImportantNews.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel

// Триггер важной новости: если список новостей не пуст — показываем первую из unshownImportantNews.
@Composable
fun checkImportantNews(newsViewModel: NewsViewModel, newsState: State<NewsViewModel.NewsUiState>, showImportantNews: MutableState<NewsItem?>) {
    // The effect is keyed on the news list, so a changed list cancels any running pass and starts
    // a new one.
    LaunchedEffect(newsState.value.news) {
        // Skipping an empty list keeps the view model from being queried before any news has
        // arrived.
        if (newsState.value.news.isNotEmpty()) {
            val unshown = newsViewModel.getUnshownImportantNews()
            if (unshown.isNotEmpty()) {
                // Only the first item is set. When nothing is unshown, the current value is left
                // as it is rather than cleared.
                showImportantNews.value = unshown.first()
            }
        }
    }
}
