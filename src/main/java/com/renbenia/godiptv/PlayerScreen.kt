package com.renbenia.godiptv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.utils.EpgHelper
import com.renbenia.godiptv.utils.EpgProgram
import com.renbenia.godiptv.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Plays the selected channel with the chosen PlayerType, with its favourite star and the current
 * and next programmes of the list's guide. Back closes it.
 */
@Composable
fun PlayerScreen(channel: Channel, viewModel: MainViewModel, dataStorage: DataStorage, onClose: () -> Unit) {
    val context = LocalContext.current
    // The activity's scope: it outlives this view and runs on the main thread, where toasts belong
    val scope = LocalLifecycleOwner.current.lifecycleScope
    var playerType by rememberSaveable { mutableStateOf(PlayerType.EXO) }
    val favorites by viewModel.favorites.collectAsState()
    val isFavorite = remember(favorites, channel) { viewModel.isFavorite(channel) }
    var guide by remember(channel) { mutableStateOf<Pair<EpgProgram?, EpgProgram?>?>(null) }

    BackHandler(onBack = onClose)
    LaunchedEffect(channel) {
        val programs = EpgHelper.fetchEpgForChannel(viewModel.epgUrl.value, channel.tvgId, channel.name)
        guide = EpgHelper.getCurrentAndNextProgram(programs)
    }

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
            Text(channel.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = {
                viewModel.toggleFavorite(channel, dataStorage) { message ->
                    scope.launch { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                }
            }) {
                Icon(
                    if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (isFavorite) "Quitar de favoritos" else "Agregar a favoritos",
                    tint = if (isFavorite) Color(0xFFFFC107) else Color.Gray,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlayerType.entries.forEach { type ->
                FilterChip(selected = playerType == type, onClick = { playerType = type }, label = { Text(type.name) })
            }
        }
        when (playerType) {
            PlayerType.EXO -> ExoPlayerView(channel.url)
            PlayerType.VLC -> Button(onClick = { openInVlc(context, channel.url) }) { Text("Abrir en VLC") }
        }
        val current = guide
        when {
            current == null -> Text("Cargando guía…")
            current.first == null && current.second == null -> Text("Sin guía")
            else -> {
                current.first?.let { Text(programLine("Ahora", it)) }
                current.second?.let { Text(programLine("Después", it)) }
            }
        }
    }
}

@Composable
private fun ExoPlayerView(url: String) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { SurfaceView(it) },
        update = { player.setVideoSurfaceView(it) },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
    )
}

private fun openInVlc(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage("org.videolan.vlc")
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "VLC no está instalado", Toast.LENGTH_SHORT).show()
    }
}

private fun programLine(label: String, program: EpgProgram): String {
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    return "$label: ${time.format(Date(program.startTime))} - ${time.format(Date(program.endTime))}  ${program.title}"
}
