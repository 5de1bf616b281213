/*
 * Deletes a saved playlist: its M3U file goes first, then the stored list is rewritten without it
 * and pushed to the view model. Errors are logged and swallowed, so steps done before a failure
 * stay done.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.saveCurrentPlaylistId
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.first

internal suspend fun deletePlaylistTask(dataStorage: DataStorage, playlist: SavedPlaylist, model: MainViewModel): Unit = with(model) {
    try {
        dataStorage.deleteM3UFile(playlist.fileName)

        val playlists = dataStorage.savedPlaylistsFlow.first()
        // Filtering by id drops every entry with that id, and leaves the list unchanged if none
        // matches.
        val filteredPlaylists = playlists.filter { it.id != playlist.id }
        dataStorage.savePlaylists(filteredPlaylists)
        _savedPlaylists.value = filteredPlaylists

        // Only the currently loaded playlist's channels are cleared
        if (_currentPlaylist.value?.id == playlist.id) {
            _currentPlaylist.value = null
            dataStorage.saveCurrentPlaylistId(null)
            clearChannels()
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al eliminar playlist", e)
    }
}
