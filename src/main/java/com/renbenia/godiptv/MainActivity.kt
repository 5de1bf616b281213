package com.renbenia.godiptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renbenia.godiptv.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataStorage = DataStorage(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) { MainScreen(viewModel, dataStorage) }
            }
        }
    }
}

@Composable
fun MainScreen(viewModel: MainViewModel, dataStorage: DataStorage) {
    val scope = rememberCoroutineScope()
    val isPro = remember { mutableStateOf(false) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showPlayer by remember { mutableStateOf(false) }
    val selectedChannel by viewModel.selectedChannel.collectAsState()
    // Starts as accepted so the dialog does not flash before the stored value arrives
    val disclaimerAccepted by dataStorage.disclaimerAcceptedFlow.collectAsState(initial = true)

    LaunchedEffect(Unit, block = ProStateLoader(dataStorage, isPro)())
    LaunchedEffect(Unit) {
        viewModel.loadSavedPlaylists(dataStorage)
        viewModel.loadFavorites(dataStorage)
        val currentId = dataStorage.currentPlaylistIdFlow.first()
        dataStorage.savedPlaylistsFlow.first().find { it.id == currentId }
            ?.let { viewModel.loadFromSavedPlaylist(it, dataStorage) }
    }

    if (!disclaimerAccepted) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Aviso") },
            text = {
                Text("Esta aplicación no ofrece ningún contenido: solo reproduce las listas M3U que usted agrega. Usted es responsable del contenido que carga.")
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { dataStorage.saveDisclaimerAccepted(true) } }) { Text("Aceptar") }
            },
        )
    }

    val channel = selectedChannel
    if (showPlayer && channel != null) {
        PlayerScreen(channel, viewModel, dataStorage) {
            viewModel.selectChannel(null)
            showPlayer = false
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            listOf("Listas", "En vivo", "Favoritos").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        if (tab == 0) {
            PlaylistsScreen(viewModel, dataStorage, isPro, onOpenChannels = { tab = 1 })
        } else {
            ChannelsScreen(
                viewModel,
                favoritesOnly = tab == 2,
                onShowInputChange = { if (it) tab = 0 },
                onShowPlayerChange = { showPlayer = it },
            )
        }
    }
}
