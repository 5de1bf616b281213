package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.first

private suspend fun MainViewModel.deletePlaylist(dataStorage: DataStorage, playlist: SavedPlaylist) {
    try {
        // The file goes first; if deleting it throws, the stored list and state stay untouched.
        dataStorage.deleteM3UFile(playlist.fileName)

        val playlists = dataStorage.savedPlaylistsFlow.first()
        // Matching is by id only; an unknown id saves the list unchanged.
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
