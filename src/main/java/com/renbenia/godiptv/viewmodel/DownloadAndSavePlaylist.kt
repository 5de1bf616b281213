/*
 * Downloads an M3U playlist over HTTP, parses it into the view model, stores its raw text under a
 * fresh UUID and registers it as both a saved and the current playlist. The limit check runs
 * first. Every outcome is reported through onComplete, and the loading flag is cleared in finally
 * whichever path runs.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

internal suspend fun downloadAndSavePlaylistTask(
    dataStorage: DataStorage,
    onComplete: (success: Boolean, errorMsg: String?) -> Unit,
    url: String,
    model: MainViewModel,
    name: String
): Unit = with(model) {
    try {
        if (dataStorage.canAddMorePlaylists()) {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            // execute() is synchronous and blocks the current thread until the response arrives.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw Exception("Error al descargar: ${response.code}")
            }

            val content = response.body?.string()
                ?: throw Exception("Respuesta vacía")

            // This is only a substring check, so any body containing the marker anywhere passes.
            if (!content.contains("#EXTM3U")) {
                throw Exception("No es una lista M3U válida")
            }

            parseM3UContent(content)

            val playlistId = UUID.randomUUID().toString()
            val fileName = dataStorage.saveM3UContent(playlistId, content)

            // channelCount and epgUrl are read from view model state after parsing.
            val newPlaylist = SavedPlaylist(
                id = playlistId,
                name = name,
                url = url,
                fileName = fileName,
                lastUpdated = System.currentTimeMillis(),
                createdAt = System.currentTimeMillis(),
                channelCount = _channels.value.size,
                epgUrl = _epgUrl.value
            )

            // The stored list is read again here, and the new entry is appended last.
            val playlists = dataStorage.savedPlaylistsFlow.first()
            dataStorage.savePlaylists(playlists + newPlaylist)
            dataStorage.saveCurrentPlaylistId(playlistId)
            dataStorage.saveChannels(_channels.value)

            _savedPlaylists.value = playlists + newPlaylist
            _currentPlaylist.value = newPlaylist

            onComplete(true, null)
        } else {
            // This branch is reached when canAddMorePlaylists returns false. No request is made,
            // and isLoading is still reset in finally.
            onComplete(false, "Límite alcanzado. Máximo 5 listas guardadas.")
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al guardar playlist", e)
        // e.message may be null, and both loadingError and the callback then receive null.
        _loadingError.value = e.message
        onComplete(false, e.message)
    } finally {
        _isLoading.value = false
    }
}
