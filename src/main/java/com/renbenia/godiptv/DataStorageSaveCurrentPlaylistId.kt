/*
 * Stores the current playlist id, or removes the key when the id is null.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveCurrentPlaylistId(playlistId: String?) {
    context.dataStore.edit { preferences ->
        playlistId?.let { preferences[DataStorage.CURRENT_PLAYLIST_KEY] = it }
            ?: preferences.remove(DataStorage.CURRENT_PLAYLIST_KEY)
    }
}
