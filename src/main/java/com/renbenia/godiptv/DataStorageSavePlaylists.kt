/*
 * Stores the saved-playlists JSON string unchanged, overwriting the earlier playlists entry.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.savePlaylists(json: String) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.SAVED_PLAYLISTS_KEY] = json
    }
}
