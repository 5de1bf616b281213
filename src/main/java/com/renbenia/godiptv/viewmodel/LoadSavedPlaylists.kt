/*
 * Reads the saved playlists and the current id once each, then publishes the list. It sets the
 * current playlist to the entry with that id, or to null if none matches. Errors are only logged,
 * which leaves the state unchanged.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import kotlinx.coroutines.flow.first

suspend fun loadSavedPlaylistsTask(dataStorage: DataStorage, model: MainViewModel): Unit = with(model) {
    try {
        val playlists = dataStorage.savedPlaylistsFlow.first()
        _savedPlaylists.value = playlists
        val currentId = dataStorage.currentPlaylistIdFlow.first()
        _currentPlaylist.value = playlists.find { it.id == currentId }
        Log.d("MainViewModel", "Listas guardadas cargadas: ${playlists.size}")
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al cargar listas guardadas", e)
    }
}
