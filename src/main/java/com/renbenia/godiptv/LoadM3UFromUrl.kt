/*
 * Saves the URL held in the state first, then asks the view model to load the playlist from that
 * same URL.
 */
package com.renbenia.godiptv

import androidx.compose.runtime.MutableState

import com.renbenia.godiptv.viewmodel.MainViewModel

suspend fun loadM3UFromUrl(
    dataStorage: DataStorage,
    viewModel:   MainViewModel,
    url:         MutableState<String>,
) {
    dataStorage.saveM3UUrl(
        url = url.value
    )
    viewModel.loadM3U(
        url         = url.value,
        dataStorage = dataStorage,
    )
}
