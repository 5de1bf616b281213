/*
 * Stores the favorites JSON string without checking it, replacing any earlier favorites entry.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveFavorites(json: String) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.FAVORITES_KEY] = json
    }
}
