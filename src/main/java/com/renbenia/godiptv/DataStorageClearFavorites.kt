/*
 * Removes the saved favorites entry from preferences and leaves other keys untouched.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.clearFavorites() {
    context.dataStore.edit { preferences ->
        preferences.remove(DataStorage.FAVORITES_KEY)
    }
}
