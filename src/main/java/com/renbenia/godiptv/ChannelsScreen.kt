package com.renbenia.godiptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.viewmodel.MainViewModel

/**
 * The live view (group chips over the loaded channels) or, with favoritesOnly, the favourites.
 * Both search by name and open the player on a click, keeping the list position for the return.
 */
@Composable
fun ChannelsScreen(
    viewModel: MainViewModel,
    favoritesOnly: Boolean,
    onShowInputChange: (Boolean) -> Unit,
    onShowPlayerChange: (Boolean) -> Unit,
) {
    val channels by viewModel.channels.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val selectedGroup by viewModel.selectedGroup.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val loadingError by viewModel.loadingError.collectAsState()
    val searchQuery = remember { mutableStateOf("") }
    val listState = rememberLazyListState(viewModel.scrollIndex, viewModel.scrollOffset)
    val onSelectChannel: (Channel) -> Unit = { channel ->
        viewModel.saveScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        viewModel.selectChannel(channel)
        onShowPlayerChange(true)
    }
    val shown = remember(channels, selectedGroup, favorites, favoritesOnly, searchQuery.value) {
        (if (favoritesOnly) favorites else viewModel.getFilteredChannels())
            .filter { it.name.contains(searchQuery.value, ignoreCase = true) }
    }

    Column(Modifier.fillMaxSize()) {
        loadingError?.let { error ->
            Column(content = LiveTabErrorContent(error, viewModel, onShowInputChange, onShowPlayerChange)())
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            label = { Text("Buscar canal") },
            singleLine = true,
            trailingIcon = SearchClearButton(searchQuery)(),
        )
        if (!favoritesOnly) {
            LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item(content = GroupFilterChip(selectedGroup, viewModel::selectGroup)())
                items(groups) { group ->
                    FilterChip(
                        selected = selectedGroup == group,
                        onClick = GroupSelectAction(viewModel::selectGroup, group)::invoke,
                        label = { Text(group) },
                    )
                }
            }
        }
        if (isLoading) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
        else if (shown.isEmpty()) Text(if (favoritesOnly) "Sin favoritos" else "Sin canales", Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            items(shown) { channel ->
                Column(Modifier.clickable(onClick = ChannelSelectAction(onSelectChannel, channel)::invoke)) {
                    ChannelItem(channel)(this)
                }
            }
        }
    }
}
