/*
 * Loads the first favorites value from storage into the view model and logs its size. On any
 * exception it logs the error and resets favorites to an empty list.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import kotlinx.coroutines.flow.first

internal suspend fun loadFavoritesTask(dataStorage: DataStorage, model: MainViewModel): Unit = with(model) {
    try {
        val favorites = dataStorage.favoritesFlow.first()
        _favorites.value = favorites
        Log.d("MainViewModel", "Favoritos cargados: ${favorites.size}")
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al cargar favoritos", e)
        _favorites.value = emptyList()
    }
}
