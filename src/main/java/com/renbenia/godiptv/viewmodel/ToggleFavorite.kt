/*
 * Flips a channel's favorite status in storage, then applies the same flip to the view model's
 * favorites list. Matching is by channel url: a match is removed, otherwise the channel is
 * appended.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.Channel

/**
 * Agrega o quita un canal de favoritos
 */
suspend fun toggleFavoriteTask(dataStorage: DataStorage, channel: Channel, model: MainViewModel, onLimitReached: (String) -> Unit = {}) {
    try {
        // Storage is toggled first. If it throws, the in-memory list is left unchanged and the
        // message goes to onLimitReached.
        dataStorage.toggleFavorite(channel)

        val currentFavorites = model._favorites.value.toMutableList()
        // Matching by url means two channels sharing a url are treated as one favorite.
        val index = currentFavorites.indexOfFirst { it.url == channel.url }

        if (index >= 0) {
            // Eliminar de favoritos
            currentFavorites.removeAt(index)
            Log.d("MainViewModel", "Canal '${channel.name}' eliminado de favoritos")
        } else {
            // Agregar a favoritos
            currentFavorites.add(channel)
            Log.d("MainViewModel", "Canal '${channel.name}' agregado a favoritos")
        }

        model._favorites.value = currentFavorites
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al agregar favorito", e)
        // The fallback text covers exceptions with no message.
        onLimitReached(e.message ?: "Error al agregar favorito")
    }
}
