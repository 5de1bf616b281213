/*
 * Renames the saved playlist whose id matches in persistent storage, then mirrors the new name
 * into the view model's saved list and, if it is the open playlist, into the current playlist. Any
 * exception is only logged.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import kotlinx.coroutines.flow.first

/**
 * Renombra una lista guardada
 */
suspend fun renamePlaylistTask(dataStorage: DataStorage, model: MainViewModel, playlistId: String, newName: String) {
    try {
        // first() takes one snapshot of the stored playlists instead of collecting updates.
        val currentPlaylists = dataStorage.savedPlaylistsFlow.first()
        val updatedPlaylists = currentPlaylists.map { playlist ->
            if (playlist.id == playlistId) playlist.copy(name = newName)
            else playlist
        }
        // Storage is written before memory, so a failed save leaves the in-memory list untouched.
        // An id with no match still rewrites the list unchanged.
        dataStorage.savePlaylists(updatedPlaylists)
        model._savedPlaylists.value = updatedPlaylists

        if (model._currentPlaylist.value?.id == playlistId) {
            model._currentPlaylist.value = model._currentPlaylist.value?.copy(name = newName)
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al renombrar", e)
    }
}
