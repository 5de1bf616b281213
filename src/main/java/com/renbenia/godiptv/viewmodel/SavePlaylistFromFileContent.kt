/*
 * Imports M3U text as a new saved playlist. It checks the playlist limit and the header marker,
 * parses the text through the view model, and stores the raw text under a fresh UUID. It then
 * appends the playlist record, makes it current and saves the parsed channels. Channel count and
 * EPG url are read from model state after parseM3UContent, so that call must run first. onComplete
 * reports success or the error message, and the finally block clears the loading flag on every
 * path.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * Guarda una lista desde el contenido de un archivo M3U
 */
suspend fun savePlaylistFromFileContentTask(dataStorage: DataStorage, onComplete: (Boolean, String?) -> Unit, content: String, model: MainViewModel, name: String) {
    try {
        // When the limit is reached, this returns early, but finally still resets _isLoading.
        if (!dataStorage.canAddMorePlaylists()) {
            onComplete(false, "Límite alcanzado. Máximo 5 listas guardadas.")
            return
        }

        // Procesar contenido
        if (!content.contains("#EXTM3U")) {
            // The test only looks for the marker anywhere in the text. Throwing here sends the
            // message to _loadingError and onComplete(false, ...).
            throw Exception("No es una lista M3U válida")
        }

        model.parseM3UContent(content)

        // Guardar playlist
        val playlistId = UUID.randomUUID().toString()
        // The file name returned by storage is kept on the record, separate from the id.
        val contentFileName = dataStorage.saveM3UContent(playlistId, content)

        val playlist = SavedPlaylist(
            id = playlistId,
            name = name,
            url = "file://local",  // Marcador de que viene de archivo
            fileName = contentFileName,
            createdAt = System.currentTimeMillis(),
            lastUpdated = System.currentTimeMillis(),
            channelCount = model._channels.value.size,
            epgUrl = model._epgUrl.value
        )

        val currentPlaylists = dataStorage.savedPlaylistsFlow.first()
        // The new record goes after the snapshot's entries.
        dataStorage.savePlaylists(currentPlaylists + playlist)
        dataStorage.saveCurrentPlaylistId(playlistId)
        dataStorage.saveChannels(model._channels.value)

        model._savedPlaylists.value = currentPlaylists + playlist
        model._currentPlaylist.value = playlist

        // Limpiar el contenido temporal
        dataStorage.clearTempM3UFileContent()

        onComplete(true, null)
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al guardar playlist desde archivo", e)
        // A null message is passed through unchanged to both the state and the callback.
        model._loadingError.value = e.message
        onComplete(false, e.message)
    } finally {
        model._isLoading.value = false
    }
}
