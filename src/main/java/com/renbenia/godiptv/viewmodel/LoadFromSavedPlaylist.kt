/*
 * Loads a saved playlist into the view model. It takes the fast path from the channel cache only
 * when the stored current-playlist id equals this playlist's id and the cache is non-empty.
 * Otherwise it reads and parses the stored M3U file, then rewrites the cache and the id, so a
 * repeat call for the same playlist takes the fast path. Any exception ends loading and stores its
 * message as the error.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

suspend fun loadFromSavedPlaylistTask(dataStorage: DataStorage, playlist: SavedPlaylist, model: MainViewModel): Unit = with(model) {
    try {
        val currentId = dataStorage.currentPlaylistIdFlow.first()
        
        // Carga Rápida desde Cache
        if (currentId == playlist.id) {
            val cachedChannels = dataStorage.getCachedChannels()
            if (cachedChannels.isNotEmpty()) {
                Log.d("MainViewModel", "Cargando desde caché (Instantáneo)")
                setChannelsFromCache(cachedChannels)
                _epgUrl.value = playlist.epgUrl
                _currentPlaylist.value = playlist
                _isLoading.value = false
                return@with
            }
        }

        val content = dataStorage.readM3UContent(playlist.fileName)
            ?: throw Exception("No se pudo leer la lista guardada")

        parseM3UContent(content)
        // The cache is written from _channels as parseM3UContent left it, and the id is saved only
        // after that, so a failure before this point keeps the old id.
        dataStorage.saveChannels(_channels.value)
        dataStorage.saveCurrentPlaylistId(playlist.id)
        _currentPlaylist.value = playlist
        _loadingError.value = null
        Log.d("MainViewModel", "Playlist cargada y procesada")

        delay(500)
        _isLoading.value = false
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al cargar playlist", e)
        _loadingError.value = e.message
        _isLoading.value = false
    }
}
